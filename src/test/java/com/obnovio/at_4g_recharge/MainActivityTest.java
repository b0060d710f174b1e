package com.obnovio.at_4g_recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoginToolbarAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.loginButton));
        assertEquals("Login", activity.getSupportActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.naview);
        String[] titles = {"Home", "History", "Recharge", "About"};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.navItemTitle);
            assertEquals(titles[i], title.getText().toString());
        }
    }
}
