/*
 * Runs a three-step voucher top-up screen: a captcha is fetched and shown, the user sends number,
 * voucher and captcha answer, and a confirm request then charges the card and lists its balances.
 * Shared fields carry the state between steps: captchaToken from the captcha reply goes into the
 * recharge request, and the info map gathers the voucher, the number and the server's coid for the
 * confirm request. Each network listener checks isAdded before touching views. alterState switches
 * the spinner, the retry button and the recharge button together as a captcha load starts, fails
 * or succeeds.
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeFragment extends Fragment {
    private static final String TAG = "B64";
    private ProgressBar spinner;
    private ImageView captchaImage;
    private EditText msisdn;
    private EditText voucher;
    private EditText capres;
    private ImageButton reCaptcha;
    private Button rechargeButton;
    private Button cancelButton;
    private Button confirmButton;
    private RequestQueue queue;
    private String captchaToken;
    private LoadingDialog loading;
    private DaValidator daValidator;
    /**
     * Carries values from the recharge step to the confirm step and is passed whole as the confirm
     * request's parameters, so any key put here is sent with it.
     */
    private HashMap<String, String> info;
    private TextView numberTV;
    private TextView nameTV;
    private LinearLayout firstStepLL;
    private LinearLayout secondStepLL;
    private LinearLayout thirdStepLL;
    private ListView cardInfoListView;
    /**
     * Shown before confirm when an ad is loaded; its close handler then runs confirm, so the
     * charge still happens after the ad.
     */
    private InterstitialAd mInterstitial;

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recharge_view, container, false);
        SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        // The saved login username fills the number field; with nothing stored the field starts
        // empty.
        String lmsn = prefs.getString("username", "");

        mInterstitial = new InterstitialAd(getContext());
        mInterstitial.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // When an ad was shown, closing it is the only path to confirm; a new ad is then loaded
        // for the next confirmation.
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                confirm();
                requestNewInterstitial();
            }
        });

        // The first ad is requested at once so it may be ready by the time the user reaches the
        // confirm step.
        requestNewInterstitial();

        info = new HashMap<>();

        daValidator = new DaValidator();

        spinner = view.findViewById(R.id.spinner);

        captchaImage = view.findViewById(R.id.captchaImageView);

        reCaptcha = view.findViewById(R.id.reCaptcha);

        rechargeButton = view.findViewById(R.id.rechargeButton);

        confirmButton = view.findViewById(R.id.confirmButton);
        cancelButton = view.findViewById(R.id.cancelButton);

        firstStepLL = view.findViewById(R.id.firstStepLL);
        secondStepLL = view.findViewById(R.id.secondStepLL);
        // Third panel, which holds the card details list shown after a successful charge.
        thirdStepLL = view.findViewById(R.id.finalValleyLL);

        cardInfoListView = view.findViewById(R.id.cardInfoLV);

        msisdn = view.findViewById(R.id.msisdnEditText);
        msisdn.setText(lmsn);
        voucher = view.findViewById(R.id.voucherEditText);
        capres = view.findViewById(R.id.captchaEditText);

        nameTV = view.findViewById(R.id.nameTV);
        numberTV = view.findViewById(R.id.numberTV);

        loading = new LoadingDialog(getContext());

        // The queue belongs to this fragment and is stopped in onDestroyView.
        queue = Volley.newRequestQueue(getContext());

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recharge();
            }
        });

        reCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });

        // A captcha is fetched on every view creation; loadCaptcha keeps the recharge button
        // disabled until one arrives.
        loadCaptcha();

        return view;
    }

    private void requestNewInterstitial() {
        AdRequest adr = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mInterstitial.loadAd(adr);
    }

    /**
     * Checks the fields in order and stops at the first bad one, so one complaint shows at a time;
     * 12 and 16 are the lengths given to isValidNumber for the number and the voucher. A reply
     * with success true stores the number and coid in info and moves to confirmStep. A reply with
     * success false, or one that isn't valid JSON, fetches a new captcha so the user can retry.
     */
    public void recharge() {
        String msi = msisdn.getText().toString();
        String vou = voucher.getText().toString();
        String cap = capres.getText().toString();

        if (!daValidator.isValidNumber(msi, 12)) {
            daValidator.complainAbout(getContext(), msisdn);
        } else if (!daValidator.isValidNumber(vou, 16)) {
            daValidator.complainAbout(getContext(), voucher);
        } else if (!daValidator.isValidString(cap)) {
            daValidator.complainAbout(getContext(), capres);
        } else {
            loading.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("dirnum", msi);
            params.put("voucher", vou);
            params.put("j_captcha_response", cap);
            // The captcha token (the captcha reply's "ssj") is set only by a successful captcha
            // load. Before that it is null.
            params.put("c", captchaToken);

            // The voucher is stored before the reply arrives, because confirm sends it and the
            // final card displays it.
            info.put("voucher", params.get("voucher"));

            HTTPRequest rechargeRequest = new HTTPRequest(Request.Method.POST, "recharge", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (isAdded()) {
                        loading.dismiss();

                        JSONObject jc;
                        try {
                            jc = new JSONObject(response);

                            Log.i(TAG, "response:" + response);

                            // A missing or non-boolean "success", "coid" or "name" throws
                            // JSONException, which is caught below and also leads to a new
                            // captcha. For example, {"success":true,"coid":"7","name":"A"} reaches
                            // confirmStep, while {"success":false} shows the error toast.
                            if (jc.getBoolean("success")) {

                                info.put("msisdn", msi);
                                info.put("coid", jc.getString("coid"));

                                nameTV.setText(jc.getString("name"));
                                numberTV.setText(msi);

                                confirmStep();
                            } else {
                                Toast.makeText(getContext(), R.string.wrong_msi_or_cap, Toast.LENGTH_SHORT).show();
                                loadCaptcha();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i(TAG, "uh,Oh! error json nigga: " + response);
                            loadCaptcha();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        loading.dismiss();
                        // On a network failure the captcha is hidden and only the retry button is
                        // offered, with recharge disabled, so a new captcha must be fetched before
                        // the next try.
                        alterState(View.GONE, View.VISIBLE, false);
                        captchaImage.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            queue.add(rechargeRequest);
        }
    }

    /**
     * Puts the captcha area into its loading state: image hidden, answer cleared, spinner shown,
     * retry hidden and recharge disabled. Recharge is enabled only when the reply has success true
     * and GetDaImage.from64 turns "img" into a non-null bitmap. Every other outcome, including bad
     * JSON and network errors, hides the spinner and shows the retry button.
     */
    public void loadCaptcha() {
        captchaImage.setVisibility(View.GONE);
        capres.setText("");
        alterState(View.VISIBLE, View.GONE, false);

        HTTPRequest captchaRequest = new HTTPRequest(Request.Method.GET, "captcha", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isAdded()) {
                    JSONObject captchaJson;
                    try {
                        captchaJson = new JSONObject(response);
                        if (captchaJson.getBoolean("success")) {
                            // The token is replaced before the image is decoded, so it changes
                            // even when the image then fails to decode.
                            captchaToken = captchaJson.getString("ssj");
                            String img = captchaJson.getString("img");
                            Bitmap bmp;
                            if ((bmp = GetDaImage.from64(img)) != null) {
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
                if (isAdded()) {
                    alterState(View.GONE, View.VISIBLE, false);
                    Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    Log.i(TAG, error.toString());
                }
            }
        });
        queue.add(captchaRequest);

    }

    /**
     * spin and retry take View visibility constants and button sets whether recharge is enabled.
     * Three combinations are used: loading (VISIBLE, GONE, false), ready (GONE, GONE, true) and
     * failed (GONE, VISIBLE, false).
     */
    public void alterState(int spin, int retry, boolean button) {
        spinner.setVisibility(spin);
        reCaptcha.setVisibility(retry);
        rechargeButton.setEnabled(button);
    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this again after a return to
     * step one does not stack handlers.
     */
    public void confirmStep() {
        firstStepLL.setVisibility(View.GONE);
        secondStepLL.setVisibility(View.VISIBLE);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no ad loaded, confirm runs directly. With an ad loaded, confirm waits until
                // onAdClosed.
                if (mInterstitial.isLoaded()) {
                    mInterstitial.show();
                }else {
                    confirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstStep();
            }
        });
    }


    /**
     * Going back to step one loads a new captcha, because the recharge request has used the old
     * captcha token.
     */
    public void firstStep() {
        // The captcha load starts first, so the spinner is already showing when step one becomes
        // visible again.
        loadCaptcha();
        firstStepLL.setVisibility(View.VISIBLE);
        secondStepLL.setVisibility(View.GONE);
    }

    /**
     * Posts the info map. On success it builds a Card from data_balance, volte_balance and the
     * stored voucher, adds it to the database, records in the card prefs that an active card
     * exists together with its data value and the save time, then shows the final step. A reply
     * with success false, or one that isn't valid JSON, returns to step one with a new captcha.
     */
    private void confirm() {
        loading.show();
        HTTPRequest confirmRequest = new HTTPRequest(Request.Method.POST, "confirm", info, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isAdded()) {
                    loading.dismiss();
                    JSONObject jc;
                    try {
                        jc = new JSONObject(response);

                        Log.i(TAG, "response:" + response);

                        if (jc.getBoolean("success")) {
                            Toast.makeText(getContext(), "Successfully charged.", Toast.LENGTH_SHORT).show();
                            Log.i(TAG, "Dead dude, im gonna put dat: Balance: " + jc.getString("data_balance") + ", Voucher: " + info.get("voucher"));

                            // The second Card field is passed as null; only data, VoLTE balance
                            // and voucher come from this reply.
                            Card newc = new Card(jc.getString("data_balance"), null, jc.getString("volte_balance"), info.get("voucher"));

                            // Index 0 holds the data expiry and index 1 the VoLTE expiry;
                            // generateData reads them in that order.
                            String[] exp = new String[2];
                            exp[0] = jc.getString("data_expire");
                            exp[1] = jc.getString("volte_expire");

                            //Insert card in DB
                            CardDBHelper cdbh = new CardDBHelper(getContext());
                            cdbh.addCard(newc);

                            SharedPreferences cardPrefs = getContext().getSharedPreferences(getString(R.string.prefs_card_file), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = cardPrefs.edit();
                            editor.putBoolean("has_active_card", true);
                            editor.putString("card_data", newc.getData());
                            // Milliseconds since the epoch at the moment the card is saved.
                            editor.putLong("card_time", System.currentTimeMillis());
                            // apply writes in the background, so finalStep does not wait for the
                            // disk.
                            editor.apply();

                            finalStep(newc, exp);

                        } else {
                            Toast.makeText(getContext(), R.string.wrong_voucher, Toast.LENGTH_SHORT).show();
                            firstStep();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i(TAG, "uh,Oh! error json nigga: " + response);
                        firstStep();
                        loading.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    loading.dismiss();
                    firstStep();
                    Toast.makeText(getContext(), getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
                    Log.i(TAG, error.toString());
                }
            }
        });
        queue.add(confirmRequest);
    }

    /**
     * Builds six rows: a header, volume and expiry for internet, then a header, amount and expiry
     * for VoLTE. Header rows use the one-argument ConsultationListModel constructor and detail
     * rows add an icon, a label and a value.
     */
    private ArrayList<ConsultationListModel> generateData(Card card, String[] exp) {
        String dtexp = getString(R.string.date_of_expiration);
        ArrayList<ConsultationListModel> CLM = new ArrayList<>();
        CLM.add(new ConsultationListModel(getString(R.string.internet)));
        CLM.add(new ConsultationListModel(R.drawable.ic_signal_cellular_4_bar_black_24dp, getString(R.string.volume), card.getData()));
        CLM.add(new ConsultationListModel(R.drawable.ic_date_range_black_24dp, dtexp, exp[0]));
        CLM.add(new ConsultationListModel(getString(R.string.volte)));
        CLM.add(new ConsultationListModel(R.drawable.ic_call_black_24dp, getString(R.string.amount), card.getVolte()));
        CLM.add(new ConsultationListModel(R.drawable.ic_date_range_black_24dp, dtexp, exp[1]));
        return CLM;
    }

    /**
     * Both earlier panels are hidden before the list is filled, so only the card details remain on
     * screen.
     */
    private void finalStep(Card newc, String[] exp) {
        firstStepLL.setVisibility(View.GONE);
        secondStepLL.setVisibility(View.GONE);
        ArrayList<ConsultationListModel> arFromCard = generateData(newc, exp);
        CardListAdapter cla = new CardListAdapter(getContext(), arFromCard);
        cardInfoListView.setAdapter(cla);
        thirdStepLL.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the queue's dispatchers with the view. The isAdded checks in the listeners keep
        // any late reply from touching views of a detached fragment.
        queue.stop();
    }

}
