/*
 * Opens the orders.db file for OperateDatabase and defines its single orders table. onCreate runs
 * only when the file does not exist yet, so edits to the CREATE statement do not alter a table
 * already on a device.
 */
package com.dravorio.sdk.payment.google.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrderDbHelper extends SQLiteOpenHelper {
	
    /**
     * If you change the database schema, you must increment the database version.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Database file name
     */
    private static final String DATABASE_NAME = "orders.db";
    
    public OrderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every insert must supply the NOT NULL columns, or SQLite rejects the row. _STATE
		// defaults to 0. AMOUNT is text, which fillData parses back to a float. _TIME_STAMP holds
		// the whole seconds that OperateDatabase writes.
		db.execSQL("CREATE TABLE "  + OrderEntry.TABLE_NAME + " ("
        + OrderEntry._ID                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + OrderEntry._STATE             + " INTEGER NOT NULL DEFAULT 0, "
        + OrderEntry.USER_ID			+ " VARCHAR NOT NULL, "
        + OrderEntry.PLAYER_ID			+ " VARCHAR, "
        + OrderEntry.SERVER_ID			+ " VARCHAR, "
        + OrderEntry.ORDER_ID           + " VARCHAR NOT NULL, "
        + OrderEntry.PRODUCT_ID         + " VARCHAR NOT NULL, "
        + OrderEntry.PRODUCT_NAME       + " VARCHAR NOT NULL, "
        + OrderEntry.PAYLOAD            + " TEXT, "
        + OrderEntry.AMOUNT             + " VARCHAR, "
        + OrderEntry.CURRENCY			+ " VARCHAR, "
        + OrderEntry.TRANSACTION_ID     + " VARCHAR, "
        + OrderEntry.PURCHASE_DATA      + " TEXT, "
        + OrderEntry.DATA_SIGNATURE     + " TEXT, "
        + OrderEntry.GAME_ID		    + " VARCHAR NOT NULL, "
        + OrderEntry.PACKAGE_CHANNEL    + " VARCHAR NOT NULL, "
        + OrderEntry.CHANNEL            + " VARCHAR NOT NULL, "
        + OrderEntry._TIME_STAMP        + " TIMESTAMP NOT NULL"
        + ");");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
