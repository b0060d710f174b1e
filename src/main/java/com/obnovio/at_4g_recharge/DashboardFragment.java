/*
 * Logged-in home screen. When it is created with no stored session it swaps itself for
 * HomeFragment. The host activity must implement HomeFragment.OnTitleSetListener, because onAttach
 * casts the context to it. Each time the fragment resumes it sets the toolbar title to the home
 * string.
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

public class DashboardFragment extends Fragment {
    private static final String TAG = "title";
    private HomeFragment.OnTitleSetListener titleListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_view, container, false);
        Context ctx = getContext();
        SharedPreferences prefs = ctx.getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);

        String sessionId = prefs.getString("ssj", null);

        // Replacement is only scheduled here; the dashboard view is still returned and shown until
        // the transaction runs.
        if (sessionId == null)
            goHome();

        Log.i(TAG, "onCreateView");
        return v;
    }

    public void goHome() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment f = new HomeFragment();
        // Not added to the back stack, so Back does not return to this dashboard.
        fm.beginTransaction().replace(R.id.fragmentContainer, f).commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement the listener.
        titleListener = (HomeFragment.OnTitleSetListener) context;
        Log.i(TAG, "DASH: onAttach");
    }

    @Override
    public void onResume() {
        super.onResume();
        titleListener.setToolbarTitle(getString(R.string.home));
        Log.i(TAG, "set to home on DashboardFragment > On resume");
        Log.i(TAG, "DASH: onResume");
    }
}
