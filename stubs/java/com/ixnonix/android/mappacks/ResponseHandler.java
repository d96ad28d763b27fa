package com.ixnonix.android.mappacks;

/**
 * A stand-in for the app store's in-app billing, not the real thing: it hands the store's
 * reports to the one registered observer. Nothing in the app reports a purchase; only a caller
 * of purchaseResponse (a test playing the store) does.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * Reports the state of one item (quantity 1, bought now) to the registered observer, posted
	 * to its Handler as the store would. Returns false when no observer is registered.
	 */
	public static boolean purchaseResponse(Consts.PurchaseState purchaseState, String productId,
			String developerPayload) {
		PurchaseObserver observer;
		synchronized (ResponseHandler.class) {
			observer = sPurchaseObserver;
		}
		if (observer == null) {
			return false;
		}
		observer.postPurchaseStateChange(purchaseState, productId, 1, System.currentTimeMillis(),
				developerPayload);
		return true;
	}
}
