package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.os.Handler;

/**
 * A stand-in for the app store's in-app billing, not the real thing: a screen's listener for
 * what the store reports. ResponseHandler posts each report to the observer's Handler, so the
 * callbacks run on the thread that made it, as with the store.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/** The activity is where the store would open its own buy screen; there is no store here. */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** Runs onPurchaseStateChange on the observer's Handler. */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
