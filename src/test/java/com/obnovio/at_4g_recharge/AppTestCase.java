package com.obnovio.at_4g_recharge;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Runs the app in Robolectric against the backend stand-in, started afresh from its seed for each
 * test on one port that HTTPRequest's base URL points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String NUMBER = "213550000101";
    static final String PASSWORD = "secret1";
    private static int port;
    Backend backend;
    MainActivity activity;

    @Before
    public void startBackend() throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("recharge.baseURL", "http://127.0.0.1:" + port + "/");
        }
        backend = Backend.start(port, Paths.get("stubs/backend/seed.txt"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    SharedPreferences prefs(int fileName) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(fileName), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Fragment shown() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        click(activity.findViewById(id));
    }

    void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void openFromDrawer(int position) {
        ((ListView) activity.findViewById(R.id.naview)).performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the dashboard's button with the tag, as goHere reads it. */
    void openFromDashboard(String tag) {
        click(activity.findViewById(R.id.fragmentContainer).findViewWithTag(tag));
    }

    void logIn(String number, String password) {
        logInWith(number, password);
        await(() -> shown() instanceof DashboardFragment);
    }

    /** Sends the login form without waiting for the dashboard. */
    void logInWith(String number, String password) {
        type(R.id.msisdnEditText, number);
        type(R.id.passwordEditText, password);
        click(R.id.loginButton);
    }

    /** Recharges the line with the voucher on the backend directly, as another phone would. */
    void rechargeElsewhere(String number, String voucher) throws Exception {
        String token = new JSONObject(post("captcha", null)).getString("ssj");
        String coid = new JSONObject(post("recharge", "dirnum=" + number + "&voucher=" + voucher
                + "&j_captcha_response=" + backend.lastCaptcha() + "&c=" + token)).getString("coid");
        post("confirm", "msisdn=" + number + "&voucher=" + voucher + "&coid=" + coid);
    }

    private String post(String call, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + call).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
