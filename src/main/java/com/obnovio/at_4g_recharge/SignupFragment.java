/*
 * Shows a sign-up form that checks its input on the device, fetches a captcha image and token from
 * the server, and posts the form with that token to a register endpoint. onCreateView wires the
 * views, collects the form's EditTexts in layout order and starts the first captcha load. signUp
 * validates the fields and fills the shared info map, then sends it. loadCaptcha and alterState
 * gate the sign-up button: it stays disabled from the start of each captcha fetch until an image
 * is decoded and shown, so a token exists before any submit. Every network callback checks
 * isAdded() before touching views.
 */
package com.obnovio.at_4g_recharge;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupFragment extends Fragment{
    /**
     * Form inputs in the order they appear in the input group; the value at index i is sent under
     * fieldsNames[i].
     */
    private ArrayList<EditText> fields;
    /**
     * Request keys are matched to fields by position, so reordering the EditTexts in the layout
     * changes which value goes under which key.
     */
    private String[] fieldsNames = new String[]{"dirnum", "codesim",
            "email", "mobile", "password", "cpassword","j_captcha_response"};
    private Button signUpButton, loginButton;
    private RequestQueue requestQueue;
    private LoadingDialog loading;
    private static final String TAG = "HTTP";
    /**
     * Token from the latest captcha response, sent as "c" on sign-up and replaced on each
     * successful captcha load.
     */
    private String captchaToken;
    /**
     * Parameters for the register request; the map is kept across attempts, so each submit
     * overwrites the same keys.
     */
    private HashMap<String, String> info;
    private ImageButton reCaptcha;
    private ImageView captchaImage;
    private ProgressBar spinner;
    private LinearLayout successMsg, form;
    private CheckBox tos;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.signup_view, container, false);
        info = new HashMap<>();
        // One queue per created view, stopped again in onDestroyView.
        requestQueue = Volley.newRequestQueue(getContext());
        fields = new ArrayList<>();
        loading = new LoadingDialog(getContext());
        tos = root.findViewById(R.id.tosCheckBox);
        form = root.findViewById(R.id.signupForm);
        loginButton = root.findViewById(R.id.goLoginButton);
        loginButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                goLogin();
            }
        });
        successMsg = root.findViewById(R.id.successMsg);

        LinearLayout inputGroup = root.findViewById(R.id.inputGroup);
        int childCount = inputGroup.getChildCount();

        // Only direct EditText children are collected; other views and nested inputs are skipped,
        // and this loop sets the order signUp relies on.
        for(int i=0; i<childCount; i++) {
            View child = inputGroup.getChildAt(i);
            if (child instanceof EditText) {
                EditText currentField = (EditText) child;
                fields.add(currentField);
            }
        }

        reCaptcha = root.findViewById(R.id.reCaptcha);
        reCaptcha.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                loadCaptcha();
            }
        });

        captchaImage = root.findViewById(R.id.captchaImageView);
        spinner = root.findViewById(R.id.spinner);
        signUpButton = root.findViewById(R.id.signupButton);
        signUpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                signUp();
            }
        });

        // Fetches the first captcha; the sign-up button stays disabled until that fetch succeeds.
        loadCaptcha();

        return root;
    }

    /**
     * Checks the fields in order and stops at the first bad one after flagging it, so nothing is
     * sent and later fields are not checked. For example, if the second field fails isValidString,
     * the loop returns at i=1 with only dirnum put in info.
     */
    public void signUp(){
        DaValidator daValidator = new DaValidator();
        for(int i=0; i<fields.size(); i++) {
            String txt = fields.get(i).getText().toString();
            // the third field holds the e-mail address
            if(i == 2){
                if(!daValidator.isValidEmail(txt)){
                    daValidator.complainAbout(getContext(), fields.get(i));
                    return;
                }
            } else {
                if(!daValidator.isValidString(txt)) {
                    daValidator.complainAbout(getContext(), fields.get(i));
                    return;
                }
            }

            info.put(fieldsNames[i], txt);
        }

        // The terms box is checked only after all fields pass; if it is unchecked, a toast is
        // shown and no request is made.
        if(!tos.isChecked()){
            Toast.makeText(getContext(), getString(R.string.you_must_agree),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The captcha token goes with the form; it was set before the button could become
            // enabled.
            info.put("c", captchaToken);
            loading.show();
            HTTPRequest request = new HTTPRequest(Request.Method.POST, "register", info, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response can arrive after the fragment is detached, when getContext() is
                    // null and getString would throw, so the result is dropped then.
                    if(isAdded()) {
                        loading.dismiss();
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            Log.i(TAG, "response:" + response);
                            if (responseJson.getBoolean("success")) {
                                form.setVisibility(View.GONE);
                                successMsg.setVisibility(View.VISIBLE);
                            } else {
                                // Only the first error the server lists is shown.
                                JSONArray errors = responseJson.getJSONArray("errors");
                                Toast.makeText(getContext(), getString(R.string.error) + errors.getString(0),
                                        Toast.LENGTH_SHORT).show();
                                // A rejected attempt fetches a fresh captcha, which disables the
                                // button again until the new image loads.
                                loadCaptcha();
                            }
                        } catch (JSONException e) {
                            loading.dismiss();
                            e.printStackTrace();
                            Log.i(TAG, "Unknown error!");
                            Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                            loadCaptcha();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A transport failure only hides the dialog and logs the error; the form is
                    // left as it was.
                    if(isAdded()) {
                        loading.dismiss();
                        Log.i(TAG, error.toString());
                    }
                }
            });

            requestQueue.add(request);
        }


    }

    /**
     * Hides the old image, shows the spinner and disables the button, then requests a new captcha.
     * Success needs success true, an ssj token and an img string that GetDaImage.from64 decodes to
     * a non-null bitmap. Any other outcome, including a JSON error or a network failure, hides the
     * spinner and shows the retry button.
     */
    public void loadCaptcha(){
        captchaImage.setVisibility(View.GONE);
        alterState(View.VISIBLE, View.GONE, false);

        HTTPRequest request = new HTTPRequest(Request.Method.GET, "captcha", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(isAdded()) {
                    try {
                        JSONObject captchaJson = new JSONObject(response);
                        if (captchaJson.getBoolean("success")) {
                            // The token is stored even if the image then fails to decode; in that
                            // case the button stays disabled.
                            captchaToken = captchaJson.getString("ssj");
                            String img = captchaJson.getString("img");
                            Bitmap bmp = GetDaImage.from64(img);
                            if (bmp != null) {
                                captchaImage.setImageBitmap(bmp);
                                captchaImage.setVisibility(View.VISIBLE);
                                alterState(View.GONE, View.GONE, true);
                            } else {
                                alterState(View.GONE, View.VISIBLE, false);
                            }
                        } else {
                            alterState(View.GONE, View.VISIBLE, false);
                        }
                    } catch (JSONException e) {
                        alterState(View.GONE, View.VISIBLE, false);
                        e.printStackTrace();
                        Log.i(TAG, "64 not found");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()) {
                    alterState(View.GONE, View.VISIBLE, false);
                    Log.i(TAG, error.toString());
                }
            }
        });

        requestQueue.add(request);
    }

    // sets spinner and retry-button visibility and whether sign-up is allowed
    public void alterState(int spin, int retry, boolean button){
        spinner.setVisibility(spin);
        reCaptcha.setVisibility(retry);
        signUpButton.setEnabled(button);
    }

    public void goLogin(){
        Fragment homeFragment = new HomeFragment();
        // Replaces this fragment without adding it to the back stack, so this view is destroyed
        // and its queue stopped.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,homeFragment).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the queue halts the dispatch of pending requests once the views are gone.
        requestQueue.stop();
    }
}
