/*
 * Keeps one row per product id with its purchased flag, in an SQLite file opened through a helper.
 */
package com.handmark.gateway.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchase state of each product, as the store last reported it, kept on the device.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String TABLE = "purchased";

	private final SQLiteOpenHelper mHelper;

	public PurchaseDatabase(Context context) {
		// The file and table are created on the first database access; the version is 1, and
		// onUpgrade does nothing.
		mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (product_id TEXT PRIMARY KEY, purchased INTEGER NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void updatePurchaseState(String productId, boolean purchased) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("purchased", purchased ? 1 : 0);
		// replace inserts the row or overwrites the one for that product id, so each product keeps
		// a single state.
		mHelper.getWritableDatabase().replace(TABLE, null, values);
	}

	public boolean isPurchased(String productId) {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[] { "purchased" }, "product_id = ?",
				new String[] { productId }, null, null, null);
		try {
			// A product with no row counts as not purchased.
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		} finally {
			// Closed in finally, so the cursor is released even if reading it throws.
			cursor.close();
		}
	}

	public void close() {
		mHelper.close();
	}
}
