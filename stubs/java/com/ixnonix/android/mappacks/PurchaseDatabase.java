package com.ixnonix.android.mappacks;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * A stand-in for the app store's in-app billing, not the real thing: the store's record of
 * purchased items. Nothing is bought through this stand-in's store, so the record is empty.
 */
public class PurchaseDatabase {

	public PurchaseDatabase(Context context) {
	}

	/** The purchased items, one row each with the product id in _id: none. */
	public Cursor queryAllPurchasedItems() {
		return new MatrixCursor(new String[] { "_id" });
	}

	public void close() {
	}
}
