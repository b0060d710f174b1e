/*
 * Lets a logged-in user change their password. The session token ssj is read from the credentials
 * prefs, the three password fields are checked, and a change_pass request sends them together with
 * the token. A success reply shows the success panel, showing an interstitial ad first when one is
 * loaded. A failure with sact true means the old password was wrong. A failure with sact false is
 * treated as an ended session and goes through goLogin, which removes the stored token and returns
 * to the home screen.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFragment extends Fragment {
    private final String TAG = "SEC";
    private LoadingDialog loading;
    private Button submitButton;
    private DaValidator daValidator;
    private EditText oldEditText;
    private EditText newEditText;
    private EditText renewEditText;
    private RequestQueue queue;
    /**
     * Read once in onCreateView and sent as "c" with each change request.
     */
    private String ssj;
    private RelativeLayout secondStepLL;
    private LinearLayout firstStepLL;
    private InterstitialAd mInterstitial;

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_view, container, false);

        ssj = getContext().getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE).getString("ssj", null);

        // With no stored token goLogin runs, but the rest of the view setup still continues and
        // the view is returned.
        if (ssj == null) {
            goLogin();
        }

        mInterstitial = new InterstitialAd(getContext());
        mInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Here, closing the ad only loads the next one; the success panel is shown without waiting
        // for it.
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        daValidator = new DaValidator();

        submitButton = view.findViewById(R.id.submitButton);

        firstStepLL = view.findViewById(R.id.firstStepLL);
        secondStepLL = view.findViewById(R.id.finalValleyLL);

        loading = new LoadingDialog(getContext());

        queue = Volley.newRequestQueue(getContext());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                change();
            }
        });

        oldEditText = view.findViewById(R.id.oldPassEditText);
        newEditText = view.findViewById(R.id.newPassEditText);
        renewEditText = view.findViewById(R.id.renewPassEditText);
        return view;
    }

    /**
     * Removes ssj so later visits also see no session. It then pops the whole back stack (a null
     * name with POP_BACK_STACK_INCLUSIVE) and replaces the container with HomeFragment.
     */
    public void goLogin() {

        Toast.makeText(getContext(), R.string.session_expired, Toast.LENGTH_SHORT).show();

        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        prefs.edit().remove("ssj").apply();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = new HomeFragment();
        // Popping before the replace means Back cannot return to screens that relied on the ended
        // session.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    private void requestNewInterstitial() {
        AdRequest adr = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mInterstitial.loadAd(adr);
    }

    /**
     * Checks run in order and stop at the first failure: the old password through isValidString,
     * then the new password and its repeat against bounds 6 and 20, then equality. Errors for the
     * new password's length and for a mismatch are set directly on the new field with their own
     * messages. For example, "abc123" and "abc124" both pass the length checks but fail the
     * equality check, and the mismatch error appears on the new field.
     */
    public void change() {
        String old = oldEditText.getText().toString();
        String newPassword = newEditText.getText().toString();
        String renewPassword = renewEditText.getText().toString();

        if (!daValidator.isValidString(old)) {
            daValidator.complainAbout(getContext(), oldEditText);
        } else if (!daValidator.isValidStringLen(newPassword, 6, 20)) {
            newEditText.requestFocus();
            newEditText.setError(getString(R.string.at_least_6));
        } else if (!daValidator.isValidStringLen(renewPassword, 6, 20)) {
            daValidator.complainAbout(getContext(), renewEditText);
        } else if (!Objects.equals(newPassword, renewPassword)) {
            newEditText.requestFocus();
            newEditText.setError(getString(R.string.passwords_mismatch));
        } else {
            loading.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("oldp", old);
            params.put("newp", newPassword);
            // Both copies are sent, although they were already checked to be equal.
            params.put("newpr", renewPassword);
            params.put("c", ssj);

            HTTPRequest changeRequest = new HTTPRequest(Request.Method.POST, "change_pass", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (isAdded()) {
                        loading.dismiss();

                        JSONObject jc;
                        try {
                            jc = new JSONObject(response);

                            Log.i(TAG, "response:" + response);

                            if (jc.getBoolean("success")) {
                                // The success panel is shown whether or not an ad is loaded; the
                                // ad, when ready, appears over it.
                                if (mInterstitial.isLoaded()) {
                                    mInterstitial.show();
                                }
                                showSuccess();
                            } else {
                                // A reply without a boolean "sact" throws JSONException, and the
                                // catch shows the generic error toast.
                                if (jc.getBoolean("sact")) {
                                    Toast.makeText(getContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                } else {
                                    goLogin();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i(TAG, "uh,Oh! error json nigga: " + response);
                            Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        loading.dismiss();
                        Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            queue.add(changeRequest);
        }
    }

    public void showSuccess() {
        firstStepLL.setVisibility(View.GONE);
        secondStepLL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the dispatchers with the view; the isAdded checks cover replies that arrive after
        // the fragment is detached.
        queue.stop();
    }
}
