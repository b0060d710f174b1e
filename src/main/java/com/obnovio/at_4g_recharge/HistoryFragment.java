/*
 * Lists every stored card from CardDBHelper and shows how many of the active card's 30 days
 * remain, from a separate card preferences file. A card counts as active only while the
 * "has_active_card" flag is true. When its time runs out, invalidateCard clears the flag and shows
 * ":(".
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class HistoryFragment extends Fragment {
    private TextView daysLeftView;
    private SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_view, container, false);
        daysLeftView = view.findViewById(R.id.thatTimeAgain);
        TextView noCardsTextView = view.findViewById(R.id.noCardsTextView);
        CardDBHelper db = new CardDBHelper(getContext());
        // Cards arrive newest first, as sorted by CardDBHelper.getCards.
        final List<Card> cards = db.getCards();

        // The empty-list notice is only ever made visible; the view is rebuilt on each creation,
        // so it never needs hiding.
        if (cards.size() == 0)
            noCardsTextView.setVisibility(View.VISIBLE);

        // The superclass fills dateTextView with the Card's toString, so each of the row's three
        // text views is overwritten below with the card's fields.
        ArrayAdapter<Card> adapter = new ArrayAdapter<Card>(getContext(), R.layout.cards_list_item, R.id.dateTextView, cards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Getting a reference to the current View
                View view = super.getView(position, convertView, parent);

                // Getting a reference to the TextView
                TextView t1 = view.findViewById(R.id.dateTextView);
                TextView t2 = view.findViewById(R.id.voucherTextView);
                TextView t3 = view.findViewById(R.id.dataTextView);

                // Setting the text at each row
                t1.setText(cards.get(position).getDate());
                t2.setText(cards.get(position).getVoucher());
                t3.setText(cards.get(position).getData());

                // Returning the View
                return view;
            }
        };

        ListView cardsListView = view.findViewById(R.id.cardsListView);
        cardsListView.setAdapter(adapter);
        Context ctx = getContext();
        prefs = ctx.getSharedPreferences(getString(R.string.prefs_card_file), Context.MODE_PRIVATE);
        boolean activeCard = prefs.getBoolean("has_active_card", false);

        if (!activeCard)
            daysLeftView.setText(":(");
        else {
            // Activation time in epoch milliseconds; with the default 0, an active card with no
            // stored time counts as long expired.
            long actTime = prefs.getLong("card_time", 0);
            long cuTime = System.currentTimeMillis();
            long diff = cuTime - actTime;
            // Integer division drops partial days. For example, a card activated 45 hours ago
            // gives 162,000,000 ms, then 162,000 s, then 1 day, so 29 days are left.
            long secs = diff / 1000L;
            int days = (int) (secs / 86400L);
            int daysLeft = 30 - days;

            // After 30 or more whole days, the card is cleared instead of showing zero or a
            // negative count.
            if (daysLeft < 1) {
                invalidateCard();
            } else {
                daysLeftView.setText(String.valueOf(daysLeft));
            }
        }

        return view;
    }

    /**
     * Depends on prefs and daysLeftView, which onCreateView sets, so it must not run before the
     * view exists. It removes "card_data" and "card_date" but keeps "card_time".
     */
    public void invalidateCard() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_active_card", false);
        editor.remove("card_data");
        editor.remove("card_date");
        editor.apply();
        daysLeftView.setText(":(");
    }
}
