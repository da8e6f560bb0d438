/*
 * Table and column names shared by OrderDbHelper's schema and every OperateDatabase query.
 * Changing a constant changes both sides together, but tables already on a device keep their old
 * names.
 */
package com.dravorio.sdk.payment.google.db;

import android.provider.BaseColumns;

public final class OrderEntry {
    
    /**
     * Table name
     */
    public static final String TABLE_NAME = "orders";
    
    /**
     * Table columns
     */
    public static final String _ID                  = BaseColumns._ID;
    /**
     * 0 after insertOrder, 1 once updateOrder has stored the purchase data.
     */
    public static final String _STATE               = "_state";    
    /**
     * Seconds since the epoch, rewritten by both insertOrder and updateOrder.
     */
    public static final String _TIME_STAMP          = "_time_stamp";
    public static final String USER_ID				= "user_id";
    public static final String PLAYER_ID        	= "player_id";
    public static final String SERVER_ID			= "server_id";
    public static final String ORDER_ID             = "order_id";
    public static final String PRODUCT_ID           = "product_id";
    public static final String PRODUCT_NAME         = "product_name";
    public static final String PAYLOAD              = "payload";
    public static final String AMOUNT               = "amount";
    public static final String CURRENCY             = "currency";
    public static final String TRANSACTION_ID       = "transaction_id";
    public static final String PURCHASE_DATA        = "purchase_data";
    public static final String DATA_SIGNATURE       = "data_signature";
    public static final String GAME_ID				= "game_id";
    public static final String PACKAGE_CHANNEL		= "package_channel";
    public static final String CHANNEL              = "channel";
	
}
