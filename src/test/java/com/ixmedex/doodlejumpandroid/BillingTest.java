/*
 * Drives the billing manager through engine messages against the store state kept in IabHelper. 40
 * queries SKUs and is answered with 41; 42 buys and is answered with 43 transactions. The purchase
 * screen's result comes back through the activity, as Android delivers it. NOADS behaves as a
 * non-consumable and COINS as a consumable.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixmedex.billing.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends AppTest {
	static final String NOADS = "com.ixmedex.doodlejumpdc.noads", COINS = "com.ixmedex.doodlejumpdc.coins";

	@After
	public void ownNothing() {
		// The store state is static and outlives each test, so it is reset here.
		IabHelper.setBought(NOADS, false);
		IabHelper.setBought(COINS, false);
		IabHelper.setPaying(false);
	}

	/** The store's purchase screen, started for result, returns resultCode to the activity as Android does. */
	private void purchaseScreenReturns(int resultCode) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// BaseActivity hands a result with any other request code to games services, not to
		// billing.
		assertEquals(GooglePlayBillingManager.ACTIVITY_REQUEST_CODE, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, resultCode, null);
		idle();
	}

	private void query(String... skus) {
		Messages.MsgQueryProductSkusData data = new Messages.MsgQueryProductSkusData();
		data.skus = skus;
		// No idle here, so the caller decides when posted work runs and can observe the queue.
		NotificationCenter.receiveMessageFromNative(40, data, 0, 0);
	}

	private void buy(String sku) {
		Messages.MsgIAPPurchaseItemData data = new Messages.MsgIAPPurchaseItemData();
		data.sku = sku;
		NotificationCenter.receiveMessageFromNative(42, data, 0, 0);
	}

	private void restore(int id) {
		// Each restore id is sent with no data; both 44 and -3 report owned items.
		NotificationCenter.receiveMessageFromNative(id, null, 0, 0);
		idle();
	}

	private void assertTransaction(String sku, int status) {
		Messages.MsgIAPTransactionData t = last(43);
		assertEquals(sku, t.sku);
		assertEquals(status, t.status);
	}

	@Test
	public void detailsOfKnownSkusOnly() {
		query("com.ixmedex.doodlejumpdc.unknown", NOADS);
		idle();
		Messages.MsgProductSkuStatusData details = last(41);
		assertEquals(IAPStatus.Success, details.status);
		// The unknown SKU is left out, not reported as empty.
		assertEquals(1, details.skus.length);
		assertEquals(NOADS, details.skus[0].sku);
		assertEquals("No Ads", details.skus[0].title);
		assertEquals("$2.99", details.skus[0].price);
		query("com.ixmedex.doodlejumpdc.unknown");
		idle();
		details = last(41);
		// With no known SKU left, the answer is Error and skus is null.
		assertEquals(IAPStatus.Error, details.status);
		assertNull(details.skus);
	}

	// A request queued behind the purchase waits for its result and is answered with its own data.
	@Test
	public void unpaidPurchaseIsCancelledAndTheQueueWaitsForIt() {
		buy(COINS);
		query(NOADS);
		idle();
		// Neither the purchase nor the query queued behind it has been answered while the screen
		// is open.
		assertEquals(0, count(43) + count(41));
		purchaseScreenReturns(Activity.RESULT_OK);
		// RESULT_OK without a payment counts as a cancel.
		assertTransaction(COINS, IAPStatus.User_Cancelled);
		assertEquals(IAPStatus.Success, ((Messages.MsgProductSkuStatusData) last(41)).status);
	}

	@Test
	public void paidConsumableIsConsumed() {
		IabHelper.setPaying(true);
		buy(COINS);
		idle();
		purchaseScreenReturns(Activity.RESULT_OK);
		assertTransaction(COINS, IAPStatus.Success);
		messages.clear();
		restore(44);
		// A consumed item is no longer owned, so restore reports nothing.
		assertEquals(0, count(43));
	}

	@Test
	public void paidNonConsumableIsOwned() {
		IabHelper.setPaying(true);
		buy(NOADS);
		idle();
		purchaseScreenReturns(Activity.RESULT_OK);
		assertTransaction(NOADS, IAPStatus.Success);
		messages.clear();
		restore(44);
		// A non-consumable stays owned and is reported on every restore.
		assertTransaction(NOADS, IAPStatus.Success);
	}

	// For an owned non-consumable the manager answers Success with an alert, not Item_Already_Owned.
	@Test
	public void ownedNonConsumableIsRestoredAndNotSoldAgain() {
		IabHelper.setBought(NOADS, true);
		messages.clear();
		restore(-3);
		assertTransaction(NOADS, IAPStatus.Success);
		restore(44);
		assertEquals(2, count(43));
		assertTransaction(NOADS, IAPStatus.Success);
		buy(NOADS);
		idle();
		// Buying it again adds a third transaction, a Success, together with an alert (25) instead
		// of a sale.
		assertEquals(3, count(43));
		assertTransaction(NOADS, IAPStatus.Success);
		assertTrue(((Messages.MsgShowAlertDialogData) last(25)).message.contains("previously purchased"));
	}

	// Bought after the start's restore: not in the inventory the manager holds.
	@Test
	public void boughtConsumableIsConsumedOnRestore() {
		IabHelper.setBought(COINS, true);
		buy(COINS);
		idle();
		// The manager's inventory predates this purchase, so the purchase is refused as already
		// owned. The next restore consumes it and reports Success, and a further restore finds
		// nothing.
		assertTransaction(COINS, IAPStatus.Item_Already_Owned);
		restore(44);
		assertTransaction(COINS, IAPStatus.Success);
		messages.clear();
		restore(44);
		assertEquals(0, count(43));
	}

	// -6, which the activity's destroy sends, disposes the helper.
	@Test
	public void afterDestroyRequestsAnswerServiceUnavailable() {
		// Called on the billing manager alone, so the other handlers keep working.
		activity.billingManager.handleMessage(-6, null, 0);
		query(NOADS);
		idle();
		assertEquals(IAPStatus.Service_Unavailable, ((Messages.MsgProductSkuStatusData) last(41)).status);
		buy(NOADS);
		idle();
		// The transaction carries no SKU.
		assertTransaction(null, IAPStatus.Service_Unavailable);
	}
}
