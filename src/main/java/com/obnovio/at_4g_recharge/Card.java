/*
 * Holds one recharge card's values as strings (data volume, activation date, VoLTE volume and
 * voucher). CardDBHelper fills it from table rows, and HistoryFragment shows it in its list. The
 * field initializers hold column-name constants, but the constructor overwrites all four fields,
 * so callers never see those values.
 */
package com.obnovio.at_4g_recharge;

import android.support.annotation.Nullable;

public class Card {
    private String date = CardsContract.CardEntry.COLUMN_DATE;
    private String data = CardsContract.CardEntry.COLUMN_DATA;
    private String voucher = CardsContract.CardEntry.COLUMN_VOUCHER;
    private String volte = CardsContract.CardEntry.COLUMN_VOLTE;

    /**
     * Parameter order is data, date, volte, voucher, which differs from the field order. Date may
     * be null for a card not yet stored, because addCard leaves the activation date to the table
     * default.
     */
    public Card(String data, @Nullable String date, String volte, String voucher) {
        this.data = data;
        this.date = date;
        this.volte = volte;
        this.voucher = voucher;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVolte() {
        return volte;
    }

    public void setVolte(String volte) {
        this.volte = volte;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }
}
