// Stand-in for the Play billing helper (Play billing is not available here). The store is the
// product list in products.txt. The player owns nothing and pays for nothing: a purchase flow ends
// as cancelled by the player, and only a test's own call to setBought marks a product bought.
// Setup, queries and consumption answer through their listeners on the main thread; a purchase
// flow answers at once, as the helper does when the store refuses to start one.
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

    /** Marks a product bought or not; only tests call it. */
    public static void setBought(String sku, boolean bought) {
        if (bought) {
            sBought.add(sku);
        } else {
            sBought.remove(sku);
        }
    }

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
        IabResult result;
        if (!mStore.containsKey(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable");
        } else if (sBought.contains(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
        }
        listener.onIabPurchaseFinished(result, null);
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
     * No purchase screen is ever started, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
