/*
 * Single activity that hosts every screen in fragmentContainer, with a navigation drawer, a
 * toolbar and a banner ad. All screen changes go through injectFragment, which then sets the
 * toolbar title. It either stacks the new fragment for back navigation, or pops one entry and
 * replaces without stacking. currentPos mirrors the selected drawer row so that reselecting it is
 * ignored; screens with no drawer row set it to -1. Fragments retitle the toolbar through the
 * OnTitleSetListener it implements, and the public View-taking methods switch screens or sign out.
 */
package com.obnovio.at_4g_recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity implements HomeFragment.OnTitleSetListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView navigationList;
    private Toolbar toolbar;
    /**
     * Drawer row index of the screen shown: 0 home, 1 history, 2 recharge, 3 about, or -1 for
     * screens reached only through goHere.
     */
    private int currentPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationList = findViewById(R.id.naview);

        final String [] navTitles = {
                getString(R.string.home),
                getString(R.string.history),
                getString(R.string.recharge),
                getString(R.string.about)
        };

        // Parallel to navTitles: index i of both arrays describes drawer row i, so the two must
        // stay the same length and order.
        final Integer [] navIcons = {R.drawable.ic_home_black_24dp,
                                      R.drawable.ic_history_black_24dp,
                                      R.drawable.ic_refresh_black_24dp,
                                      R.drawable.ic_info_outline_black_24dp};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.drawer_list_item, R.id.navItemTitle, navTitles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // The base call fills navItemTitle from navTitles; the icon is then set from
                    // the same position.
                    View view = super.getView(position, convertView, parent);

                    ImageView iv = view.findViewById(R.id.drawerItemIcon);
                    TextView tv = view.findViewById(R.id.navItemTitle);

                    iv.setImageResource(navIcons[position]);
                    tv.setText(navTitles[position]);

                    return view;

                }
        };

        navigationList.setAdapter(adapter);
        navigationList.setOnItemClickListener(new DrawerItemClickListener());

        // Inject HomeFragment
        injectFragment(new HomeFragment(), R.string.home, false);

        // Matches the home screen just injected and row 0 checked below.
        currentPos = 0;

        toolbar = findViewById(R.id.navBar);
        setSupportActionBar(toolbar);

        navigationList.setItemChecked(0, true);

        // Set up the drawer toggle
        if (drawerLayout != null) {

            // The toolbar's home button gets a drawer toggle only when the layout has a
            // drawerLayout view.
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout, R.string.open, R.string.close);

            drawerLayout.addDrawerListener(drawerToggle);
            // syncState aligns the toggle icon with the drawer's current open or closed state.
            drawerToggle.syncState();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Load Admobs

        AdView adView = findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home button press to open or close the drawer; other items fall
        // through.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            selectItem(pos);
        }

        private void selectItem(int position) {

            Fragment fragment;
            int titleRID;

            if (drawerLayout != null) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Reselecting the visible screen only closes the drawer. For example, on History
                // (currentPos 1), tapping row 1 returns here without rebuilding the fragment.
                if (currentPos == position) return;
            }

            switch (position) {
                case 0: {
                    fragment = new HomeFragment();
                    titleRID = R.string.home;
                    break;
                }
                case 1: {
                    fragment = new HistoryFragment();
                    titleRID = R.string.history;
                    break;
                }
                case 2: {
                    fragment = new RechargeFragment();
                    titleRID = R.string.recharge;
                    break;
                }
                case 3: {
                    fragment = new AboutFragment();
                    titleRID = R.string.about;
                    break;
                }

                // Positions past 3 fall back to Recharge.
                default: {
                    fragment = new RechargeFragment();
                    titleRID = R.string.recharge;
                }

            }

            injectFragment(fragment, titleRID, false);
            // Updated after injecting so the next tap compares against the screen now shown.
            currentPos = position;
            navigationList.setItemChecked(position, true);

        }

    }

    public void goSignup(View v) {
        injectFragment(new SignupFragment(), R.string.signup, true);
    }

    public void signOut(View v) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_creds_file), Context.MODE_PRIVATE);
        // Only the session key is removed. The remembered username and password remain, so the
        // login screen is prefilled and HomeFragment.onCreate stays on login.
        prefs.edit().remove("ssj").apply();
        injectFragment(new HomeFragment(), R.string.home, false);
    }

    public void goHere(View v) {

        int titleRID;
        // The clicked view must carry a tag; its one-letter string selects the screen, and any
        // unknown tag goes home.
        String tag = v.getTag().toString();

        Fragment fragment;

        switch (tag) {
            case "H":
                fragment = new HistoryFragment();
                titleRID = R.string.history;
                currentPos = 1;
                break;
            case "C":
                fragment = new BalanceFragment();
                titleRID = R.string.balance;
                // Set to -1 because Balance has no drawer row, so any later drawer tap, even Home,
                // is treated as a change.
                currentPos = -1;
                break;
            case "R":
                fragment = new RechargeFragment();
                titleRID = R.string.recharge;
                currentPos = 2;
                break;
            case "M":
                fragment = new MassHistoryFragment();
                titleRID = R.string.cards;
                currentPos = -1;
                break;
            case "S":
                fragment = new SecurityFragment();
                titleRID = R.string.security;
                currentPos = -1;
                break;

            default:
                fragment = new HomeFragment();
                titleRID = R.string.home;
                currentPos = 0;
        }

        // Stacked, so back returns to the screen that issued the click.
        injectFragment(fragment, titleRID, true);

    }

    @Override
    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void injectFragment(Fragment fragment, int titleRID, boolean backstack) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (backstack) {
            fragmentTransaction.addToBackStack(null);
        } else {
            // popBackStackImmediate pops at most one entry, synchronously, before this replace.
            // For example: from Home, goHere("H") stacks History, then a drawer tap pops that
            // entry before swapping in the new screen unstacked.
            getSupportFragmentManager().popBackStackImmediate();
            fragmentTransaction.disallowAddToBackStack();
        }

        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        fragmentTransaction.commit();
        // The title is set here, while the transaction itself is committed asynchronously.
        setToolbarTitle(getString(titleRID));

    }

}
