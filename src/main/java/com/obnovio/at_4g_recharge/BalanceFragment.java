/*
 * Shows the account's remaining internet, VoLTE and bonus balances, fetched from the server using
 * the session id stored by login. onCreateView reads the session id, then either sends the user
 * back to the login screen through goLogin or calls consult. consult posts the session id to
 * "get_credit". A successful reply is turned into nine list rows by generateData. A refused or
 * unparsable reply leads to goLogin. A network error shows the reconnect panel, whose retry button
 * calls consult again. Each view creation builds its own request queue, and onDestroyView stops
 * it.
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends Fragment {
    private static final String TAG = "HTTP";

    /**
     * Panel shown instead of the list when the request fails at the network level; it holds the
     * retry button.
     */
    private RelativeLayout reconnectLL;
    private LoadingDialog loading;
    private ListView cardListView;
    private ArrayList<ConsultationListModel> items;
    /**
     * Session id read from the credentials preferences under "ssj"; it is sent as parameter "c" on
     * every consult call.
     */
    private String sessionId;
    private RequestQueue rq;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.balance_view, container, false);

        reconnectLL = view.findViewById(R.id.noInternetRelativeLayout);
        loading = new LoadingDialog(getContext());
        cardListView = view.findViewById(R.id.cardListView);
        rq = Volley.newRequestQueue(getContext());

        Context ctx = getContext();
        Button retryButton = view.findViewById(R.id.retryButton);

        // Retry simply repeats the whole request, using the same sessionId read when the view was
        // created.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                consult();
            }
        });

        SharedPreferences prefs = ctx.getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        sessionId = prefs.getString("ssj", null);

        // With no stored session there is nothing to query with, so the user is sent to log in
        // before any request is made.
        if (sessionId == null)
            goLogin();
        else
            consult();
        return view;
    }

    /**
     * Builds the rows shown by CardListAdapter: three groups, each a header row followed by an
     * amount row and an expiry row, nine rows in all. vals must have at least six entries in this
     * order: data balance, data expiry, VoLTE balance, VoLTE expiry, bonus amount, bonus expiry.
     * For example, vals[2] becomes the badge of the row under the VoLTE header.
     */
    private ArrayList<ConsultationListModel> generateData(String[] vals) {
        String dateOfExp = getString(R.string.date_of_expiration);
        ArrayList<ConsultationListModel> rows = new ArrayList<>();

        rows.add(new ConsultationListModel(getString(R.string.internet)));
        rows.add(new ConsultationListModel(R.drawable.ic_signal_cellular_4_bar_black_24dp, getString(R.string.volume), vals[0]));
        rows.add(new ConsultationListModel(R.drawable.ic_date_range_black_24dp, dateOfExp, vals[1]));

        rows.add(new ConsultationListModel(getString(R.string.volte)));
        rows.add(new ConsultationListModel(R.drawable.ic_call_black_24dp, getString(R.string.amount), vals[2]));
        rows.add(new ConsultationListModel(R.drawable.ic_date_range_black_24dp, dateOfExp, vals[3]));

        rows.add(new ConsultationListModel(getString(R.string.volte_bonus)));
        rows.add(new ConsultationListModel(R.drawable.ic_call_black_24dp, getString(R.string.amount), vals[4]));
        rows.add(new ConsultationListModel(R.drawable.ic_date_range_black_24dp, dateOfExp, vals[5]));

        return rows;
    }

    /**
     * Shows the loading dialog, and every path through the two callbacks below dismisses it again.
     * The request body carries only the session id.
     */
    private void consult() {
        loading.show();
        HashMap<String, String> data = new HashMap<>();
        data.put("c", sessionId);

        HTTPRequest sr = new HTTPRequest(Request.Method.POST, "get_credit", data, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Responses can arrive after the fragment has been detached, when getString,
                // getContext and the views are no longer usable, so such late replies are ignored.
                if (isAdded()) {
                    loading.dismiss();
                    Log.i(TAG, response);

                    try {
                        JSONObject result = new JSONObject(response);
                        // A reply with success false is treated as an expired session rather than
                        // as a network problem.
                        if (result.getBoolean("success")) {
                            reconnectLL.setVisibility(View.GONE);
                            cardListView.setVisibility(View.VISIBLE);

                            // The order of these six values must match the indices generateData
                            // reads.
                            String[] data = new String[]{
                                    result.getString("data_balance"),
                                    result.getString("data_expire"),
                                    result.getString("volte_balance"),
                                    result.getString("volte_expire"),
                                    result.getString("volte_bonus"),
                                    result.getString("bonus_expire")
                            };

                            items = generateData(data);
                            CardListAdapter adapter = new CardListAdapter(getContext(), items);

                            cardListView.setAdapter(adapter);
                        } else {
                            goLogin();
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks any of the expected keys, is
                        // handled the same way as an expired session.
                        goLogin();
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    loading.dismiss();
                    // Network and HTTP errors keep the stored session and offer a retry instead of
                    // logging out.
                    Log.i(TAG, "oh, error: " + error);
                    cardListView.setVisibility(View.GONE);
                    reconnectLL.setVisibility(View.VISIBLE);
                }
            }
        });

        rq.add(sr);
    }

    /**
     * Removes the stored session so the next screen that checks for it also treats the user as
     * logged out. The fragment manager then pops the current back-stack entry and puts
     * HomeFragment in the container without adding that change to the back stack. This needs the
     * fragment to be attached, because it uses getContext and getActivity.
     */
    public void goLogin() {
        Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();
        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        prefs.edit().remove("ssj").apply();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
        Fragment f = new HomeFragment();
        fm.beginTransaction().disallowAddToBackStack().replace(R.id.fragmentContainer, f).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the dispatchers of the queue created in onCreateView, so requests still queued are
        // not processed after the view is gone.
        rq.stop();
    }
}
