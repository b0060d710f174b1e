/*
 * Input checks built on String.matches, which must match the whole string. The checked strings
 * must not be null, except for the email check.
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

public class DaValidator {
    public boolean isValidNumber(String s, int l) {
        // Exactly l digits, for example with l = 4: "1234" passes, while "123" and "12a4" fail.
        return s.matches("(\\d){" + l + "}");
    }

    public boolean isValidString(String s) {
        // One or more letters, digits or underscores; an empty string fails.
        return s.matches("(\\w+)");
    }

    /**
     * Between min and max word characters, for example with 3 and 5: "abc" passes and "ab" fails.
     */
    public boolean isValidStringLen(String s, int min, int max) {
        return s.matches("(\\w{" + min + "," + max + "})");
    }

    public boolean isValidEmail(CharSequence s) {
        return (s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches());
    }

    /**
     * Moves focus to the field and shows the invalid-input message on it.
     */
    public void complainAbout(Context c, EditText et) {
        et.requestFocus();
        et.setError(c.getString(R.string.invalid_input));
    }
}
