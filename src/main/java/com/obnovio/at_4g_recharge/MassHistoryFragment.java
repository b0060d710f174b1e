/*
 * Screen listing the dates and card values returned for the stored session. onCreateView reads the
 * session key and either sends the user to login or calls getDaHistory, which posts the key as the
 * "c" parameter to get_history. A successful JSON reply fills the list from its parallel dates and
 * cards arrays. A network error hides the list and shows a reconnect panel whose retry button
 * repeats the request. A reply with success false, or unparsable JSON, clears the session and
 * returns to HomeFragment through goLogin.
 */
package com.obnovio.at_4g_recharge;

import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MassHistoryFragment extends Fragment {

    private static final String TAG = "mass";
    private ProgressDialog loading;
    private ListView cardListView;
    private RelativeLayout reconnectLL;
    /**
     * Read once per view in onCreateView; getDaHistory sends this value on every attempt,
     * including retries.
     */
    private String sessionKey;
    private RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             @Nullable ViewGroup container, 
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.balance_view, container, false);
        cardListView = view.findViewById(R.id.cardListView);
        // A queue per view, stopped in onDestroyView.
        queue = Volley.newRequestQueue(getContext());

        loading = new LoadingDialog(getContext());
        reconnectLL = view.findViewById(R.id.noInternetRelativeLayout);
        Button retryButton = view.findViewById(R.id.retryButton);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDaHistory();
            }
        });

        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file),
                                                                    Context.MODE_PRIVATE);
        sessionKey = prefs.getString("ssj", null);

        // Without a session there is nothing to ask for, so the request is skipped and login is
        // shown instead.
        if (sessionKey == null) {
            goLogin();
            return view;
        }

        getDaHistory();


        return view;

    }

    private void getDaHistory() {

        // Shown on each attempt, including retries, and dismissed in either callback only while
        // the fragment is attached.
        loading.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("c", sessionKey);

        HTTPRequest historyRequest = new HTTPRequest(Request.Method.POST,
                "get_history", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Responses that arrive after the fragment is detached are ignored, since
                        // getContext and the views are used below.
                        if (isAdded()) {

                            loading.dismiss();

                            try {
                                JSONObject data = new JSONObject(response);
                                boolean success = data.getBoolean("success");
                                if (success) {


                                    // Hides a reconnect panel left by an earlier failed attempt.
                                    reconnectLL.setVisibility(View.GONE);
                                    cardListView.setVisibility(View.VISIBLE);

                                    final List<String> dates = stringIt(data.getJSONArray("dates"));
                                    final List<String> cards = stringIt(data.getJSONArray("cards"));

                                    // The row count comes from cards, so dates must hold at least
                                    // as many entries; row i shows dates[i] and cards[i].
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                            getContext(),
                                            R.layout.cards_list_item, R.id.dateTextView,
                                            cards) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {

                                            // The base call writes cards[i] into dateTextView; the
                                            // date overwrites it just below.
                                            View view = super.getView(position, convertView, parent);

                                            TextView t1 = view.findViewById(R.id.dateTextView);
                                            TextView t2 = view.findViewById(R.id.voucherTextView);

                                            t1.setText(dates.get(position));
                                            t2.setText(cards.get(position));

                                            return view;

                                        }
                                    };

                                    cardListView.setAdapter(adapter);

                                } else {
                                    Log.i(TAG, "RESPONSE: " + response);
                                    // A reply with success false is treated as an expired session.
                                    goLogin();
                                }
                            } catch (JSONException e) {
                                // Malformed JSON, or a missing success, dates or cards field, also
                                // ends the session.
                                goLogin();
                                e.printStackTrace();
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            loading.dismiss();
                            Log.i(TAG, "oh, error: " + error);
                            // Hiding the list and showing the panel lets the retry button call
                            // getDaHistory again.
                            cardListView.setVisibility(View.GONE);
                            reconnectLL.setVisibility(View.VISIBLE);
                        }
                    }
                });

        queue.add(historyRequest);

    }

    private List<String> stringIt(JSONArray array) {

        List<String> result = new ArrayList<>();

        // Elements whose getString throws are logged and left out, so the result can be shorter
        // than the array.
        for (int i=0; i<array.length(); i++) {
            try {
                result.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Clears only the session key and swaps in HomeFragment without touching the back stack;
     * HomeFragment then shows login because no key remains.
     */
    public void goLogin() {

        Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();
        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file),
                                                                    Context.MODE_PRIVATE);
        prefs.edit().remove("ssj").apply();

        Fragment fragment = new HomeFragment();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                       .replace(R.id.fragmentContainer, fragment)
                       .commit();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView builds a new queue, so each one is stopped with its own view.
        queue.stop();
    }

}
