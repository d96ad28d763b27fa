package com.ixnonix.android.mappacks;

/**
 * A stand-in for the app store's in-app billing, not the real thing: the codes the store's
 * billing answers with, as the map packs screens read them.
 */
public class Consts {

	/** What the store answers to a request; this stand-in, with no store, is RESULT_BILLING_UNAVAILABLE. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE
	}

	/** The state the store reports for an item. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}
}
