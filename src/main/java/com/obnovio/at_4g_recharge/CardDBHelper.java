/*
 * Opens the SQLite database described by CardsContract, reads every stored card newest first, and
 * inserts new ones. Any change of schema version, up or down, drops the table and recreates it
 * empty.
 */
package com.obnovio.at_4g_recharge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CardDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "SQLITE";

    public CardDBHelper(Context context) {
        // Name and version come from CardsContract; when the stored version differs from
        // DATABASE_VERSION, SQLiteOpenHelper calls onUpgrade or onDowngrade on first open.
        super(context, CardsContract.DATABASE_NAME, null, CardsContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CardsContract.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drops all stored cards and recreates the table
        db.execSQL(CardsContract.SQL_DROP_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled exactly like an upgrade, so all stored cards are discarded here
        // too.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns an empty list when the table has no rows. Each row's four columns are looked up by
     * name and passed to Card in its constructor's argument order (data, date, volte, voucher).
     */
    public List<Card> getCards() {
        List<Card> cards = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String[] projection = {
                CardsContract.CardEntry.COLUMN_DATE,
                CardsContract.CardEntry.COLUMN_VOUCHER,
                CardsContract.CardEntry.COLUMN_DATA,
                CardsContract.CardEntry.COLUMN_VOLTE
        };

        // Activation dates are stored by CURRENT_TIMESTAMP as "YYYY-MM-DD HH:MM:SS" text, so a
        // descending text sort puts the most recent cards first.
        String sortOrder = CardsContract.CardEntry.COLUMN_DATE + " DESC";

        Cursor c = db.query(
                CardsContract.CardEntry.TABLE_NAME,  // The table to query
                projection,                          // The array of columns to return (pass null to get all)
                null,                                // The columns for the WHERE clause
                null,                                // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                sortOrder                            // sort all records by activation date
        );

        // The cursor starts before the first row, so moveToNext both advances and ends the loop
        // once the rows run out.
        while (c.moveToNext()) {
            String date = c.getString(c.getColumnIndex(CardsContract.CardEntry.COLUMN_DATE));
            String voucher = c.getString(c.getColumnIndex(CardsContract.CardEntry.COLUMN_VOUCHER));
            String data = c.getString(c.getColumnIndex(CardsContract.CardEntry.COLUMN_DATA));
            String volte = c.getString(c.getColumnIndex(CardsContract.CardEntry.COLUMN_VOLTE));

            cards.add(new Card(data, date, volte, voucher));
        }

        c.close();
        Log.i(TAG, "SIZE: " + cards.size());
        return cards;
    }

    /**
     * The date column is not written, so the table default stamps the insert time and
     * card.getDate() is ignored. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long addCard(Card card) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(CardsContract.CardEntry.COLUMN_VOUCHER, card.getVoucher());
        values.put(CardsContract.CardEntry.COLUMN_DATA, card.getData());
        values.put(CardsContract.CardEntry.COLUMN_VOLTE, card.getVolte());

        return db.insert(CardsContract.CardEntry.TABLE_NAME, null, values);
    }
}
