/*
 * Shows the about screen and turns its privacy-policy text into a link: onCreateView inflates the
 * layout and attaches a click listener that hands a fixed web address to whatever app can view it.
 */
package com.obnovio.at_4g_recharge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_view, container, false);
        TextView privacyPolicyText = view.findViewById(R.id.openPrivacyPolicy);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://recharge.example/#privacy_policy"));
                // The new-task flag starts the viewing app in its own task instead of stacking it
                // on top of this app's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        return view;
    }
}
