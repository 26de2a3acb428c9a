// Stand-in for the Play billing helper (Play billing is not available here): a product the player
// owns.
package com.ixmedex.billing;

public class Purchase {
    /** Purchase state of a product that is paid for. */
    public static final int PURCHASED = 0;

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return PURCHASED;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
