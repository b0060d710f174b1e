package com.obnovio.at_4g_recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsLoginToolbarAndDrawer() {
        launch();

        assertTrue(shown() instanceof HomeFragment);
        assertNotNull(activity.findViewById(R.id.loginButton));
        assertEquals("Login", title());
        assertNotNull(activity.findViewById(R.id.admobBanner));
        ListView drawer = activity.findViewById(R.id.naview);
        String[] titles = {"Home", "History", "Recharge", "About"};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.navItemTitle)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.drawerItemIcon)).getDrawable());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensWithTheirTitles() {
        launch();
        ListView drawer = activity.findViewById(R.id.naview);
        Class<?>[] screens = {HistoryFragment.class, RechargeFragment.class, AboutFragment.class, HomeFragment.class};
        String[] titles = {"History", "Recharge", "About", "Login"};
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < positions.length; i++) {
            openFromDrawer(positions[i]);
            assertEquals(screens[i], shown().getClass());
            assertEquals(titles[i], title());
        }
    }

    @Test
    public void privacyPolicyOpensTheBrowser() {
        launch();
        openFromDrawer(3);

        click(R.id.openPrivacyPolicy);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://recharge.example/#privacy_policy", intent.getDataString());
    }
}
