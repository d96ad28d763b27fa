package com.ixnonix.android.mappacks;

import android.content.Context;

/**
 * A stand-in for the app store's in-app billing, not the real thing. There is no store to bind
 * to, so it answers as the store's billing does when it cannot be reached: billing is not
 * supported, no purchase is sent and no transactions are restored.
 */
public class BillingService {

	/** A purchase request as the store would hand it back to onRequestPurchaseResponse. */
	public class RequestPurchase {
		public String mProductId;
	}

	/** A restore request as the store would hand it back to onRestoreTransactionsResponse. */
	public class RestoreTransactions {
	}

	/** The store would bind to its service with this context; there is none to bind to. */
	public void setContext(Context context) {
	}

	/** False: the store's billing cannot be reached. */
	public boolean checkBillingSupported() {
		return false;
	}

	/** False: the store's billing cannot be reached, so the purchase of productId is not sent. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	/** Nothing to restore from: no store, so no transactions and no response. */
	public void restoreTransactions() {
	}

	/** Nothing is bound. */
	public void unbind() {
	}
}
