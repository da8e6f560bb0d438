/*
 * Persists in-app purchase orders in a local SQLite table so that a billing purchase can be
 * matched to the game order that started it. insertOrder writes an order row with _STATE 0.
 * updateOrder then adds the billing transaction id, the purchase JSON and its signature, and sets
 * _STATE to 1. queryOrder, queryValidOrders and deleteOrder read or remove rows after that. Every
 * operation needs createDbHelper to have run first; otherwise it logs an error and returns -1,
 * null, an empty list or nothing. Every operation reassigns the shared db field, so closeDatabase
 * closes only the handle fetched last.
 */
package com.dravorio.sdk.payment.google.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.dravorio.sdk.payment.PZOrder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateDatabase {
	
	private static final String TAG = OperateDatabase.class.getSimpleName();
	
	private OrderDbHelper mDbHelper;
	private SQLiteDatabase db;

	/**
	 * Columns read back for each order. fillData looks each column up by name, so a column it
	 * reads that is absent here gives index -1 and the read fails.
	 */
	private String[] projection = {
			OrderEntry.USER_ID,
			OrderEntry.PLAYER_ID,
			OrderEntry.GAME_ID,
			OrderEntry.SERVER_ID,
			OrderEntry.PACKAGE_CHANNEL,
			OrderEntry.CHANNEL,
			OrderEntry.ORDER_ID,
			OrderEntry.PAYLOAD,
			OrderEntry.AMOUNT,
			OrderEntry.CURRENCY,
			OrderEntry.TRANSACTION_ID,
			OrderEntry.PRODUCT_ID,
			OrderEntry.PRODUCT_NAME,
			OrderEntry.PURCHASE_DATA,
			OrderEntry.DATA_SIGNATURE
	};
	
	private OperateDatabase() {
	}
	
	/**
	 * With the holder idiom, INSTANCE is built on the first getInstance call, and JVM class
	 * initialization makes that creation happen once even across threads.
	 */
	private static final class OperateDatabaseHolder {
		private static final OperateDatabase INSTANCE = new OperateDatabase();
	}
		
	public static OperateDatabase getInstance() {
		return OperateDatabaseHolder.INSTANCE;
	}
	
	public void createDbHelper(Context context) {
		synchronized (this) {
			try {
                // The application context keeps the helper from holding an Activity. A second call
                // replaces the helper, and a failure leaves the previous helper, or null, in
                // place.
                mDbHelper = new OrderDbHelper(context.getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
            }
		}
	}

	/**
	 * Returns the new row id. It returns -1 when the helper is missing, when an exception is
	 * thrown, or when SQLite rejects the row, for example a null for a NOT NULL column such as
	 * USER_ID.
	 */
	public long insertOrder(PZOrder order) {

		if (mDbHelper == null) {
			Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
			return -1L;
		}
        
		long rowId = -1;
		
		try {
			
			db = mDbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			// TRANSACTION_ID, PURCHASE_DATA, DATA_SIGNATURE and _STATE are left unset, so the row
			// starts at the schema default _STATE 0 until updateOrder fills them.
			values.put(OrderEntry.USER_ID, order.getUserId());
            values.put(OrderEntry.PLAYER_ID, order.getPlayerId());
            values.put(OrderEntry.SERVER_ID, order.getServerId());
            values.put(OrderEntry.ORDER_ID, order.getOrderId());
            values.put(OrderEntry.PRODUCT_ID, order.getProductId());
            values.put(OrderEntry.PRODUCT_NAME, order.getProductName());
            values.put(OrderEntry.PAYLOAD, order.getPayload());
            values.put(OrderEntry.AMOUNT, order.getAmount());
            values.put(OrderEntry.CURRENCY, order.getCurrency());
            values.put(OrderEntry.GAME_ID, order.getGameId());
            values.put(OrderEntry.PACKAGE_CHANNEL, order.getPackage_channel());
            values.put(OrderEntry.CHANNEL, order.getChannel());
            // Stored in whole seconds, so 12,345 ms becomes 12. Queries sort on this column to
            // find the newest row.
            values.put(OrderEntry._TIME_STAMP, System.currentTimeMillis() / 1000);
			
			rowId = db.insert(OrderEntry.TABLE_NAME, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rowId;
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when nothing matches. It returns -1 when the
	 * helper is missing or an exception is thrown.
	 */
	public int updateOrder(Purchase purchase) {

		if (mDbHelper == null) {
			Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
			return -1;
		}
		
		int updateRow = -1;
		
		try {
			
			db = mDbHelper.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(OrderEntry.TRANSACTION_ID, purchase.getOrderId());
			values.put(OrderEntry.PURCHASE_DATA, purchase.getOriginalJson());
			values.put(OrderEntry.DATA_SIGNATURE, purchase.getSignature());
            values.put(OrderEntry._TIME_STAMP, System.currentTimeMillis() / 1000);
			// Marks the row as carrying purchase data. queryValidOrders and the payload-less
			// branch of queryOrder select only rows with this value.
			values.put(OrderEntry._STATE, 1);

			// A non-empty developer payload is matched against ORDER_ID, so the payload must equal
			// the order id stored at insert. Every row with that ORDER_ID is updated.
			if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {

				updateRow = db.update(OrderEntry.TABLE_NAME, values, OrderEntry.ORDER_ID + "=?",
						new String[] { purchase.getDeveloperPayload() });

            } else {

                // Without a payload, the newest _STATE 0 row with the same product id is chosen.
                // If there is none, _id stays -1 and the update changes no row, because
                // insertOrder lets SQLite assign positive autoincrement ids.
                int _id = queryLastInvalidOrderIndex(db, purchase);

				updateRow = db.update(OrderEntry.TABLE_NAME, values, OrderEntry._ID + "=?",
						new String[] { String.valueOf(_id) });

			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return updateRow;
	}
	
	/**
	 * Returns the first matching order as a PZOrder. It returns null when nothing matches, the
	 * helper is missing, or reading fails.
	 */
	public PZOrder queryOrder(Purchase purchase) {

		if (mDbHelper == null) {
			Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
			return null;
		}
        
		PZOrder recordsOrder = null;
		Cursor cursor = null;
		
		try {

			db = mDbHelper.getReadableDatabase();

			if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {

            	cursor = db.query(
                        OrderEntry.TABLE_NAME,
                        projection,
                        OrderEntry.ORDER_ID + "=?",
                        new String[] { purchase.getDeveloperPayload() },
						null,
						null,
						null);
				
			} else {

	        	// Without a payload, any already-updated row for the same product id qualifies. No
	        	// ordering is given, so SQLite decides which row comes first.
	        	cursor = db.query(
	        			OrderEntry.TABLE_NAME,
	        			projection,
                        OrderEntry._STATE + "=1 AND " + OrderEntry.PRODUCT_ID + "=?",
                        new String[]{purchase.getSku()},
						null,
						null,
						null);

			}

			// Only the first row is used; other matching rows are ignored.
			if (cursor.moveToFirst()) {
                recordsOrder = fillData(cursor);
            }

		} catch (Exception e) {
			e.printStackTrace();
        } finally {
			if (cursor != null) {
                cursor.close();
			}
		}
		
		return recordsOrder;
	}

	/**
	 * Returns every _STATE 1 order, newest first, synchronized on the same monitor as
	 * createDbHelper. If fillData throws on a row, the loop stops and the orders gathered so far
	 * are returned.
	 */
	public synchronized List<PZOrder> queryValidOrders() {

        List<PZOrder> recordsOrders = new ArrayList<>();

        if (mDbHelper == null) {
			Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
			return recordsOrders;
		}

        PZOrder recordsOrder;
        Cursor cursor = null;

		try {

			db = mDbHelper.getReadableDatabase();

            cursor = db.query(
					OrderEntry.TABLE_NAME,
					projection,
                    OrderEntry._STATE + "=1",
                    null,
					null,
					null,
                    OrderEntry._TIME_STAMP + " DESC");

            while (cursor.moveToNext()) {
                recordsOrder = fillData(cursor);
                recordsOrders.add(recordsOrder);
			}

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
			}
		}

        return recordsOrders;
    }

    /**
     * Runs on the caller's open handle and catches nothing, so a query failure reaches
     * updateOrder's catch and it returns -1.
     */
    private int queryLastInvalidOrderIndex(SQLiteDatabase db, Purchase purchase) {

        int _id = -1;

        Cursor cursor = db.query(OrderEntry.TABLE_NAME,
                new String[]{OrderEntry._ID},
                OrderEntry._STATE + "=0" + " AND " + OrderEntry.PRODUCT_ID + "=?",
                new String[]{purchase.getSku()},
                null,
                null,
                OrderEntry._TIME_STAMP + " DESC");

        if (cursor == null) return _id;

        if (cursor.moveToFirst()) {
            _id = cursor.getInt(cursor.getColumnIndex(OrderEntry._ID));
        }

        cursor.close();

        return _id;
    }

	/**
	 * Builds a PZOrder from the cursor's current row. AMOUNT is stored as text and parsed here, so
	 * a null or non-numeric value throws to the calling query.
	 */
	private PZOrder fillData(Cursor cursor) {

		PZOrder recordsOrder = new PZOrder();

        recordsOrder.setUserId(cursor.getString(cursor.getColumnIndex(OrderEntry.USER_ID)));
        recordsOrder.setPlayerId(cursor.getString(cursor.getColumnIndex(OrderEntry.PLAYER_ID)));
        recordsOrder.setGameId(cursor.getString(cursor.getColumnIndex(OrderEntry.GAME_ID)));
        recordsOrder.setServerId(cursor.getString(cursor.getColumnIndex(OrderEntry.SERVER_ID)));
        recordsOrder.setPackage_channel(cursor.getString(cursor.getColumnIndex(OrderEntry.PACKAGE_CHANNEL)));
        recordsOrder.setChannel(cursor.getString(cursor.getColumnIndex(OrderEntry.CHANNEL)));
        recordsOrder.setOrderId(cursor.getString(cursor.getColumnIndex(OrderEntry.ORDER_ID)));
        recordsOrder.setPayload(cursor.getString(cursor.getColumnIndex(OrderEntry.PAYLOAD)));
        recordsOrder.setAmount(Float.valueOf(cursor.getString(cursor.getColumnIndex(OrderEntry.AMOUNT))));
        recordsOrder.setCurrency(cursor.getString(cursor.getColumnIndex(OrderEntry.CURRENCY)));
        recordsOrder.setTransactionId(cursor.getString(cursor.getColumnIndex(OrderEntry.TRANSACTION_ID)));
        recordsOrder.setProductId(cursor.getString(cursor.getColumnIndex(OrderEntry.PRODUCT_ID)));
        recordsOrder.setProductName(cursor.getString(cursor.getColumnIndex(OrderEntry.PRODUCT_NAME)));

		JSONObject receipt = null;
		
		try {

			receipt = new JSONObject();
			// org.json removes a key whose value is null, so a row without purchase data yields an
			// empty receipt object.
			receipt.put(OrderEntry.PURCHASE_DATA, cursor.getString(cursor.getColumnIndex(OrderEntry.PURCHASE_DATA)));
			receipt.put(OrderEntry.DATA_SIGNATURE, cursor.getString(cursor.getColumnIndex(OrderEntry.DATA_SIGNATURE)));

        } catch (JSONException e) {
			e.printStackTrace();
        }

		recordsOrder.setReceipt(receipt);
		
		return recordsOrder;
	}
	
	public void deleteOrder(String orderId) {

		if (mDbHelper == null) {
			Log.e(TAG, "mDBHelper is null, Please call createDbHelper method before !");
			return;
		}
        
		try {
            
			db = mDbHelper.getWritableDatabase();
            // Removes every row with that ORDER_ID. Failures are only printed, and the caller gets
            // no result.
            db.delete(OrderEntry.TABLE_NAME, OrderEntry.ORDER_ID + " = ?", new String[] {orderId});
            
        } catch (Exception e) {
			e.printStackTrace();
        }
	}
	
	/**
	 * Closes only the handle from the most recent operation. The next operation gets an open
	 * database again through the helper.
	 */
	public void closeDatabase() {

		if (db != null) {
            db.close();
        }
	}
	
}
