/*
 * Renders the balance rows built by BalanceFragment, using a header layout for rows flagged
 * isListHeader and an item layout with icon, title and badge for the rest.
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CardListAdapter extends ArrayAdapter<ConsultationListModel> {
    private final Context context;
    private final ArrayList<ConsultationListModel> objects;

    public CardListAdapter(Context context, ArrayList<ConsultationListModel> objects) {
        // The layout id passed to the superclass is never used for drawing, because getView below
        // inflates its own layouts.
        super(context, R.layout.consult_list_item, objects);
        this.context = context;
        this.objects = objects;
    }

    /**
     * Inflates a new row on every call rather than reusing convertView, so header and item rows
     * never share a view. Each row's layout is chosen by the model's isListHeader flag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if(objects.get(position).isListHeader) {
            rowView = inflater.inflate(R.layout.consult_list_header, parent, false);
            TextView t = rowView.findViewById(R.id.header);
            t.setText(objects.get(position).getTitle());
        } else {
            rowView = inflater.inflate(R.layout.consult_list_item, parent, false);

            ImageView iv = rowView.findViewById(R.id.itemIcon);
            TextView t = rowView.findViewById(R.id.gnum);
            TextView b = rowView.findViewById(R.id.badge);

            // Only item rows reach this line; header models carry icon -1, so item models must
            // carry a real drawable id.
            iv.setImageResource(objects.get(position).getIcon());
            t.setText(objects.get(position).getTitle());
            b.setText(objects.get(position).getBadge());
        }

        return rowView;
    }
}
