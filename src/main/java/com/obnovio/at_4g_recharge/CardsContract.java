/*
 * Holds the names and SQL text for the single "cards" table that CardDBHelper creates, queries and
 * drops. The private constructor keeps the class from being instantiated.
 */
package com.obnovio.at_4g_recharge;

import android.provider.BaseColumns;

final public class CardsContract {
    private CardsContract() {}

    public static class CardEntry implements BaseColumns {
        public static final String TABLE_NAME  = "cards";
        public static final String COLUMN_DATE  = "activation_date";
        public static final String COLUMN_VOUCHER = "voucher";
        public static final String COLUMN_DATA   = "data_volume";
        public static final String COLUMN_VOLTE   = "volte_volume";
    }

    /**
     * Raising this number makes CardDBHelper drop and recreate the table on next open, losing
     * every stored card.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "at_4g_recharge.db";

    /**
     * The id column comes from BaseColumns and increments on its own. The activation date defaults
     * to SQLite's CURRENT_TIMESTAMP, which is UTC, whenever an insert omits it. The volume and
     * voucher columns are plain text.
     */
    public static final String SQL_CREATE_TABLE =
            "CREATE TABLE " + CardEntry.TABLE_NAME + " (" +
                    CardEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CardEntry.COLUMN_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                    CardEntry.COLUMN_VOUCHER + " TEXT, " +
                    CardEntry.COLUMN_DATA + " TEXT, " +
                    CardEntry.COLUMN_VOLTE + " TEXT" +
                    ");";

    public static final String SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + CardEntry.TABLE_NAME + " ;";
}
