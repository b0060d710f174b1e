package com.obnovio.at_4g_recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LineTest extends AppTestCase {
    private static final long DAY = 86400000L;

    @Test
    public void rechargeSavesTheCardAndShowsTheNewBalances() {
        prefs(R.string.prefs_creds_file).edit().putString("username", NUMBER).commit();
        launch();
        openFromDrawer(2);
        assertEquals(NUMBER, text(R.id.msisdnEditText));
        await(() -> activity.findViewById(R.id.rechargeButton).isEnabled());

        type(R.id.voucherEditText, "4000100020003001");
        type(R.id.captchaEditText, backend.lastCaptcha());
        click(R.id.rechargeButton);
        await(() -> visible(R.id.secondStepLL));
        assertEquals("Amina Haddad", text(R.id.nameTV));
        assertEquals(NUMBER, text(R.id.numberTV));

        click(R.id.confirmButton);
        await(() -> visible(R.id.finalValleyLL));
        ListAdapter rows = ((ListView) activity.findViewById(R.id.cardInfoLV)).getAdapter();
        assertEquals(6, rows.getCount());
        assertEquals("32.5", badge(rows, 1));
        assertEquals("800", badge(rows, 4));
        List<Card> cards = new CardDBHelper(activity).getCards();
        assertEquals(1, cards.size());
        assertEquals("4000100020003001", cards.get(0).getVoucher());
        SharedPreferences card = prefs(R.string.prefs_card_file);
        assertTrue(card.getBoolean("has_active_card", false));
        assertEquals("32.5", card.getString("card_data", null));
    }

    @Test
    public void rechargeRefusals() throws Exception {
        stopBackend();
        launch();
        openFromDrawer(2);
        await(() -> visible(R.id.reCaptcha));
        startBackend();
        click(R.id.reCaptcha);
        await(() -> activity.findViewById(R.id.rechargeButton).isEnabled());

        // each field is checked in turn before anything is sent
        String captcha = backend.lastCaptcha();
        assertTrue(refused("21355000010", "4000100020003001", captcha, R.id.msisdnEditText));
        assertTrue(refused(NUMBER, "400010002000300", captcha, R.id.voucherEditText));
        assertTrue(refused(NUMBER, "4000100020003001", "", R.id.captchaEditText));
        assertEquals(captcha, backend.lastCaptcha());

        // an unknown voucher is refused and a new captcha loads
        refused(NUMBER, "4000100020009999", captcha, R.id.voucherEditText);
        await(() -> "Wrong number, voucher or captcha.".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> activity.findViewById(R.id.rechargeButton).isEnabled());
        assertNotEquals(captcha, backend.lastCaptcha());

        // cancel goes back to step one with a new captcha
        refused(NUMBER, "4000100020003002", backend.lastCaptcha(), R.id.voucherEditText);
        await(() -> visible(R.id.secondStepLL));
        click(R.id.cancelButton);
        assertTrue(visible(R.id.firstStepLL));
        assertFalse(visible(R.id.secondStepLL));

        // a voucher used meanwhile is refused at confirmation, back to step one with a new captcha
        await(() -> activity.findViewById(R.id.rechargeButton).isEnabled());
        refused(NUMBER, "4000100020003003", backend.lastCaptcha(), R.id.voucherEditText);
        await(() -> visible(R.id.secondStepLL));
        rechargeElsewhere(NUMBER, "4000100020003003");
        captcha = backend.lastCaptcha();
        click(R.id.confirmButton);
        await(() -> "The voucher was refused.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visible(R.id.firstStepLL));
        await(() -> activity.findViewById(R.id.rechargeButton).isEnabled());
        assertNotEquals(captcha, backend.lastCaptcha());
        assertEquals(0, new CardDBHelper(activity).getCards().size());
    }

    @Test
    public void historyListsTheSavedCardsNewestFirstWithDaysLeft() {
        saveCard("2026-12-01 10:00:00", "4000100020003001");
        saveCard("2026-12-10 10:00:00", "4000100020003002");
        activeCardSince(System.currentTimeMillis());
        launch();

        openFromDrawer(1);

        ListView list = activity.findViewById(R.id.cardsListView);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("2026-12-10 10:00:00", ((TextView) newest.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("4000100020003002", ((TextView) newest.findViewById(R.id.voucherTextView)).getText().toString());
        assertEquals("20", ((TextView) newest.findViewById(R.id.dataTextView)).getText().toString());
        assertEquals("30", text(R.id.thatTimeAgain));
    }

    @Test
    public void daysLeftRule() {
        launch();
        openFromDrawer(1);
        assertEquals(":(", text(R.id.thatTimeAgain));
        assertTrue(visible(R.id.noCardsTextView));

        activeCardSince(System.currentTimeMillis() - 30 * DAY + 3600000L);
        reopenHistory();
        assertEquals("1", text(R.id.thatTimeAgain));

        activeCardSince(System.currentTimeMillis() - 30 * DAY);
        reopenHistory();
        assertEquals(":(", text(R.id.thatTimeAgain));
        assertFalse(prefs(R.string.prefs_card_file).getBoolean("has_active_card", true));
    }

    @Test
    public void balanceShowsTheLinesCredit() throws Exception {
        ListView list = openList("C");
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("62.5", badge(list.getAdapter(), 1));
        assertEquals("1300", badge(list.getAdapter(), 4));
        assertEquals("50", badge(list.getAdapter(), 7));
        assertEquals("2027-01-20", badge(list.getAdapter(), 8));
    }

    @Test
    public void balanceRefusals() throws Exception {
        // a refused session goes back to login
        prefs(R.string.prefs_creds_file).edit().putString("ssj", "ended").commit();
        launch();
        openFromDashboard("C");
        await(() -> shown() instanceof HomeFragment);
        assertEquals("Your session has expired, please log in.", ShadowToast.getTextOfLatestToast());

        // with no stored session it goes to login and asks nothing
        logIn(NUMBER, PASSWORD);
        prefs(R.string.prefs_creds_file).edit().remove("ssj").commit();
        openFromDashboard("C");
        assertTrue(shown() instanceof HomeFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an unreachable backend shows the retry panel, whose button asks again
        logIn(NUMBER, PASSWORD);
        stopBackend();
        openFromDashboard("C");
        await(() -> visible(R.id.noInternetRelativeLayout));
        assertFalse(visible(R.id.cardListView));
        startBackend();
        click(R.id.retryButton);
        await(() -> shown() instanceof HomeFragment);
    }

    @Test
    public void serverHistoryListsTheLinesRecharges() throws Exception {
        ListView list = openList("M");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("4000100020003002", ((TextView) row.findViewById(R.id.voucherTextView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.dateTextView)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .+"));
    }

    /** Sends the recharge form; true when it stopped at the field's error. */
    private boolean refused(String number, String voucher, String captcha, int field) {
        type(R.id.msisdnEditText, number);
        type(R.id.voucherEditText, voucher);
        type(R.id.captchaEditText, captcha);
        ((EditText) activity.findViewById(field)).setError(null);
        click(R.id.rechargeButton);
        return ((EditText) activity.findViewById(field)).getError() != null;
    }

    /** Opens the dashboard's screen and waits for the server's answer in its list. */
    private ListView openList(String tag) throws Exception {
        rechargeElsewhere(NUMBER, "4000100020003002");
        launch();
        logIn(NUMBER, PASSWORD);
        openFromDashboard(tag);
        ListView list = activity.findViewById(R.id.cardListView);
        await(() -> list.getAdapter() != null);
        return list;
    }

    private void reopenHistory() {
        openFromDrawer(0);
        openFromDrawer(1);
    }

    private void saveCard(String date, String voucher) {
        ContentValues values = new ContentValues();
        values.put(CardsContract.CardEntry.COLUMN_DATE, date);
        values.put(CardsContract.CardEntry.COLUMN_VOUCHER, voucher);
        values.put(CardsContract.CardEntry.COLUMN_DATA, "20");
        new CardDBHelper(org.robolectric.RuntimeEnvironment.getApplication())
                .getWritableDatabase().insert(CardsContract.CardEntry.TABLE_NAME, null, values);
    }

    private void activeCardSince(long time) {
        prefs(R.string.prefs_card_file).edit().putBoolean("has_active_card", true).putLong("card_time", time).commit();
    }

    private String badge(ListAdapter rows, int position) {
        return ((TextView) rows.getView(position, null, null).findViewById(R.id.badge)).getText().toString();
    }
}
