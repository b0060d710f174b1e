/*
 * Login screen that checks the entered credentials, posts them as a login request through a Volley
 * queue and, on a successful JSON reply, saves the returned session key under "ssj" in the
 * credentials preferences file before swapping in DashboardFragment. onCreate looks for that same
 * key first and goes straight to the dashboard when it exists. Username and password are saved
 * only when the remember checkbox is ticked, and they fill the fields on the next view. The host
 * activity must implement OnTitleSetListener, since onAttach casts to it and onCreateView calls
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final String TAG = "HTTP";
    /**
     * Static, so every instance shares them; login writes them before sending, and the success
     * callback reads them back when the remember checkbox is ticked.
     */
    private static String username;
    private static String password;

    private EditText usernameEditText;
    private EditText passwordEditText;
    private CheckBox rememberMe;
    private LoadingDialog loading;
    private RequestQueue queue;

    /**
     * Set in onAttach, which runs before onCreateView, so it is non-null when the title is set
     * there.
     */
    private OnTitleSetListener titleListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);

        // A null default marks "no session"; only a missing key keeps the login screen.
        String sessionKey = prefs.getString("ssj", null);

        // Skip the login screen when a session is already stored
        if (sessionKey != null) {
            // Runs after onAttach, so getActivity is available for the fragment transaction that
            // goDashBoard commits.
            goDashBoard();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, 
                             @Nullable ViewGroup container, 
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_view, container, false);
        titleListener.setToolbarTitle(getString(R.string.login));

        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        // Empty-string defaults leave the fields blank when nothing was remembered.
        String luser = prefs.getString("username", "");
        String lpass = prefs.getString("password", "");

        Button loginButton = view.findViewById(R.id.loginButton);
        usernameEditText = view.findViewById(R.id.msisdnEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);
        usernameEditText.setText(luser);
        passwordEditText.setText(lpass);
        rememberMe = view.findViewById(R.id.rememberCheckBox);

        loading = new LoadingDialog(getContext());
        // A new queue per view; onDestroyView stops it.
        queue = Volley.newRequestQueue(getActivity());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        return view;

    }

    public void login() {

        username = usernameEditText.getText().toString();
        password = passwordEditText.getText().toString();

        DaValidator daValidator = new DaValidator();

        // The username is checked first and the password only if the username passes. The first
        // failing field goes to complainAbout, and no request is sent or spinner shown.
        if (!daValidator.isValidNumber(username, 12)) {
            daValidator.complainAbout(getContext(), usernameEditText);
        } else if (!daValidator.isValidString(password)) {
            daValidator.complainAbout(getContext(), passwordEditText);
        } else {

            loading.show();

            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", password);

            HTTPRequest loginRequest = new HTTPRequest(Request.Method.POST,
                    "login", params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // Dismissed before the lifecycle check so the non-cancelable spinner
                            // never outlives a response.
                            loading.dismiss();

                            // If the fragment is no longer resumed, the reply is dropped: no
                            // toast, nothing saved and no navigation, so a later screen isn't
                            // replaced by the dashboard.
                            if (!isResumed()) {
                                Log.i(TAG, "oh i have to halt nigga!");
                                return;
                            }

                            try {
                                JSONObject jc = new JSONObject(response);
                                boolean success = jc.getBoolean("success");
                                if (success) {
                                    Toast.makeText(getContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
                                    Context context = getContext();
                                    SharedPreferences prefs = context.getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    if (rememberMe.isChecked()) {
                                        editor.putString("username", username);
                                        editor.putString("password", password);
                                    }
                                    // getString throws if "ssj" is absent, which jumps to the
                                    // catch before apply. A reply with success true but no key
                                    // therefore saves nothing, not even the remembered
                                    // credentials.
                                    editor.putString("ssj", jc.getString("ssj"));
                                    editor.apply();

                                    goDashBoard();
                                } else {
                                    Toast.makeText(getContext(), R.string.wrong_creds, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {

                                // Reached on a non-JSON body or a missing "success" or "ssj"
                                // field; the raw response is logged for inspection.
                                e.printStackTrace();
                                Toast.makeText(getContext(), "Uh, oh an error occured!", Toast.LENGTH_SHORT).show();
                                Log.i(TAG, "Response: " + response);
                                Log.i(TAG, "But Trace occured.");

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Checked with isAdded because getString and getContext need an
                            // attached fragment.
                            if (isAdded()) {
                                loading.dismiss();
                                Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            queue.add(loginRequest);

        }

    }

    public void goDashBoard() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = new DashboardFragment();
        // Clearing the whole back stack first means back cannot return to the login screen from
        // the dashboard.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                       .replace(R.id.fragmentContainer, fragment)
                       .commit();
    }

    public interface OnTitleSetListener {
        void setToolbarTitle(String title);
    }

    @Override
    public void onAttach(Context context) {
        
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnTitleSetListener.
        titleListener = (OnTitleSetListener)context;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        queue.stop();
    }

}
