package com.obnovio.at_4g_recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestCase {

    @Test
    public void loginStoresTheSessionAndRememberedCredentials() {
        launch();
        ((CheckBox) activity.findViewById(R.id.rememberCheckBox)).setChecked(true);

        logIn(NUMBER, PASSWORD);

        assertEquals("Home", title());
        assertNotNull(prefs(R.string.prefs_creds_file).getString("ssj", null));
        launch();
        assertTrue(shown() instanceof DashboardFragment);
        click(buttonWithText("Sign out"));
        assertEquals(NUMBER, text(R.id.msisdnEditText));
        assertEquals(PASSWORD, text(R.id.passwordEditText));
    }

    @Test
    public void loginRefusals() {
        launch();
        logInWith("21355000010", PASSWORD);
        assertNotNull(error(R.id.msisdnEditText));
        logInWith(NUMBER, "");
        assertNotNull(error(R.id.passwordEditText));
        assertNull(ShadowToast.getLatestToast());

        logInWith(NUMBER, "wrong1");
        await(() -> "Wrong number or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof HomeFragment);
        assertNull(prefs(R.string.prefs_creds_file).getString("ssj", null));
    }

    @Test
    public void signUpRegistersALineThatCanLogIn() {
        launch();
        click(buttonWithText("Sign up"));
        assertTrue(shown() instanceof SignupFragment);
        await(() -> activity.findViewById(R.id.signupButton).isEnabled());

        fillSignup("213550000102", "77340", "karim@example.com", "0555123456", "karim1", "karim1", backend.lastCaptcha());
        ((CheckBox) activity.findViewById(R.id.tosCheckBox)).setChecked(true);
        click(R.id.signupButton);
        await(() -> visible(R.id.successMsg));
        assertFalse(visible(R.id.signupForm));

        click(R.id.goLoginButton);
        assertTrue(shown() instanceof HomeFragment);
        logIn("213550000102", "karim1");
    }

    @Test
    public void signUpRefusals() throws Exception {
        stopBackend();
        launch();
        click(buttonWithText("Sign up"));
        await(() -> visible(R.id.reCaptcha));
        assertFalse(activity.findViewById(R.id.signupButton).isEnabled());
        startBackend();
        click(R.id.reCaptcha);
        await(() -> activity.findViewById(R.id.signupButton).isEnabled());
        assertTrue(visible(R.id.captchaImageView));
        String captcha = backend.lastCaptcha();
        String[] good = {"213550000102", "77340", "karim@example.com", "0555123456", "karim1", "karim1", captcha};
        ViewGroup inputGroup = activity.findViewById(R.id.inputGroup);

        // each field in turn is checked, the third as an e-mail address
        String[] bad = good.clone();
        bad[1] = "";
        fillSignup(bad);
        click(R.id.signupButton);
        assertNotNull(field(inputGroup, 1).getError());
        bad = good.clone();
        bad[2] = "karim";
        fillSignup(bad);
        click(R.id.signupButton);
        assertNotNull(field(inputGroup, 2).getError());

        fillSignup(good);
        click(R.id.signupButton);
        assertEquals("You must agree to the terms of service.", ShadowToast.getTextOfLatestToast());
        assertEquals(captcha, backend.lastCaptcha());

        // the server's first error is shown and a new captcha loads
        ((CheckBox) activity.findViewById(R.id.tosCheckBox)).setChecked(true);
        bad = good.clone();
        bad[1] = "11111";
        fillSignup(bad);
        click(R.id.signupButton);
        await(() -> "Error: unknown number or SIM code".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> activity.findViewById(R.id.signupButton).isEnabled());
        assertNotEquals(captcha, backend.lastCaptcha());
        assertFalse(visible(R.id.successMsg));
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() {
        launch();
        logIn(NUMBER, PASSWORD);
        String[] tags = {"H", "C", "R", "M", "S"};
        Class<?>[] screens = {HistoryFragment.class, BalanceFragment.class, RechargeFragment.class,
                MassHistoryFragment.class, SecurityFragment.class};
        String[] titles = {"History", "Balance", "Recharge", "Recharged cards", "Security"};
        for (int i = 0; i < tags.length; i++) {
            openFromDashboard(tags[i]);
            assertEquals(screens[i], shown().getClass());
            assertEquals(titles[i], title());
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void signOutRemovesTheSession() {
        launch();
        logIn(NUMBER, PASSWORD);

        click(buttonWithText("Sign out"));

        assertTrue(shown() instanceof HomeFragment);
        assertNull(prefs(R.string.prefs_creds_file).getString("ssj", null));
        openFromDrawer(1);
        openFromDrawer(0);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        launch();
        logIn(NUMBER, PASSWORD);
        openFromDashboard("S");

        changePassword(PASSWORD, "newpass7", "newpass7");
        await(() -> visible(R.id.finalValleyLL));
        assertFalse(visible(R.id.firstStepLL));

        activity.signOut(null);
        assertTrue(shown() instanceof HomeFragment);
        logIn(NUMBER, "newpass7");
    }

    @Test
    public void changePasswordRefusals() {
        launch();
        logIn(NUMBER, PASSWORD);
        openFromDashboard("S");

        changePassword(PASSWORD, "short", "short");
        assertEquals("6 to 20 letters or digits", error(R.id.newPassEditText));
        changePassword(PASSWORD, "newpass7", "newpass8");
        assertEquals("The passwords do not match.", error(R.id.newPassEditText));

        changePassword("wrong1", "newpass7", "newpass7");
        await(() -> "Wrong old password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof SecurityFragment);

        prefs(R.string.prefs_creds_file).edit().putString("ssj", "ended").commit();
        activity.getSupportFragmentManager().popBackStackImmediate();
        openFromDashboard("S");
        changePassword(PASSWORD, "newpass7", "newpass7");
        await(() -> shown() instanceof HomeFragment);
        assertEquals("Your session has expired, please log in.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs(R.string.prefs_creds_file).getString("ssj", null));
    }

    private void changePassword(String old, String password, String again) {
        type(R.id.oldPassEditText, old);
        type(R.id.newPassEditText, password);
        type(R.id.renewPassEditText, again);
        ((EditText) activity.findViewById(R.id.newPassEditText)).setError(null);
        click(R.id.submitButton);
    }

    private void fillSignup(String... values) {
        ViewGroup inputGroup = activity.findViewById(R.id.inputGroup);
        for (int i = 0; i < values.length; i++) {
            field(inputGroup, i).setText(values[i]);
            field(inputGroup, i).setError(null);
        }
    }

    private EditText field(ViewGroup inputGroup, int index) {
        int found = -1;
        for (int i = 0; i < inputGroup.getChildCount(); i++) {
            if (inputGroup.getChildAt(i) instanceof EditText && ++found == index) {
                return (EditText) inputGroup.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + index);
    }

    private String error(int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private View buttonWithText(String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.findViewById(R.id.fragmentContainer).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);
    }
}
