// Stand-in for the Play billing helper (Play billing is not available here). The store is the
// product list in products.txt. The player owns nothing and pays for nothing: only a test's own
// call to setBought marks a product bought, and only one to setPaying makes the player pay.
// Setup, queries and consumption answer through their listeners on the main thread. A purchase of
// a product the store does not list, or of one already owned, is refused at once; any other starts
// the store's purchase screen for result, and its result, handed to handleActivityResult, answers
// the purchase: cancelled by the player, unless the player pays and the screen returns RESULT_OK,
// which buys the product.
package com.ixmedex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The products the player has bought, kept by the store for the whole process. */
    private static final Set<String> sBought = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, SkuDetails> mStore = new LinkedHashMap<String, SkuDetails>();

    /** Whether the player pays on the purchase screen; only tests set it. */
    private static boolean sPaying = false;

    private int mPurchaseRequestCode;
    private String mPurchaseSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static void setPaying(boolean paying) {
        sPaying = paying;
    }

    /** Marks a product bought or not; only tests call it. */
    public static void setBought(String sku, boolean bought) {
        if (bought) {
            sBought.add(sku);
        } else {
            sBought.remove(sku);
        }
    }

    /**
     * The key is ignored, so no purchase signature is checked, unlike the real helper; a missing
     * or unreadable products.txt throws here.
     */
    public IabHelper(Context context, String base64PublicKey) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    IabHelper.class.getResourceAsStream("products.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\\|");
                if (!line.startsWith("#") && fields.length == 4) {
                    mStore.put(fields[0], new SkuDetails(fields[0], fields[1], fields[2], fields[3]));
                }
            }
            reader.close();
        } catch (Exception e) {
            throw new IllegalStateException("The store's product list can't be read", e);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always succeeds here; the real helper reports a failure when billing is
                // unavailable.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : sBought) {
            inventory.addPurchase(new Purchase(sku));
        }
        if (querySkuDetails) {
            for (SkuDetails details : mStore.values()) {
                if (sBought.contains(details.getSku()) || (moreSkus != null && moreSkus.contains(details.getSku()))) {
                    inventory.addSkuDetails(details);
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mStore.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable"), null);
        } else if (sBought.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
        } else {
            mPurchaseRequestCode = requestCode;
            mPurchaseSku = sku;
            mPurchaseListener = listener;
            activity.startActivityForResult(new Intent("com.ixmedex.billing.PURCHASE").putExtra("sku", sku), requestCode);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean consumed = sBought.remove(purchase.getSku());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
            }
        });
    }

    /**
     * Takes the pending purchase screen's result and answers the purchase; other results aren't the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        mPurchaseListener = null;
        if (sPaying && resultCode == Activity.RESULT_OK) {
            sBought.add(mPurchaseSku);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mPurchaseSku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
        }
        return true;
    }

    public void dispose() {
        // Only pending callbacks are dropped and the helper stays usable, unlike the real one,
        // whose calls after dispose throw.
        mHandler.removeCallbacksAndMessages(null);
    }
}
