/*
 * Shows prepaid stations in two swipeable tabs: a map at position 0 and a list at position 1.
 * PrePaidPagerAdapter builds both pages inside a ViewPager that a TabLayout mirrors. The selected
 * tab's label is bold and the others regular, restyled on every page change. As the list
 * fragment's StationSelectionListener, the activity sends a chosen station to the map fragment and
 * a search query to the list fragment, finding each by the tag FragmentPagerAdapter gives it. The
 * toolbar's navigation icon pops the fragment back stack before falling back to normal back
 * handling.
 */
package co.evmetec.sdk.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.fragment.PrepaidStationsFragment;
import co.evmetec.sdk.fragment.PrePaidStationsMapFragment;
import co.evmetec.sdk.network.v1.models.Station;

public class PrePaidMapActivity extends AppCompatActivity
        implements PrepaidStationsFragment.StationSelectionListener {

    /**
     * Pager and tab views looked up once in onCreate; onCreate treats a null tab layout as absent.
     */
    PrePaidViews views;

    /**
     * Tab 0 is styled as selected up front because onPageSelected only fires on later page
     * changes; the listener then keeps the bold tab in step with the pager.
     */
    private void setupViewPager() {
        styleTabs(views.tabLayout, 0);
        views.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("PrePaidStationsActivity","onPageSelected:" + position);
                styleTabs(views.tabLayout, position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * Pops one fragment transaction when the back stack has any; with an empty stack it defers to
     * onBackPressed.
     */
    private void onNavigationClicked(final View view) {
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            onBackPressed();
        }
    }

    private static class PrePaidViews {
        private ViewPager viewPager;
        private TabLayout tabLayout;

        PrePaidViews(final Activity activity) {
            viewPager = (ViewPager)activity.findViewById(R.id.pre_paid_view_pager);
            tabLayout = (TabLayout)activity.findViewById(R.id.pre_paid_tabs);
        }
    }

    /**
     * Walks TabLayout's internal strip, its first child, and each tab's children. Every TextView
     * gets the bold font when its tab index equals position and the regular font otherwise, all at
     * 14sp. For example, with position 1, tab 0 is regular and tab 1 bold. Both fonts are loaded
     * from resources on each call.
     */
    public void styleTabs(TabLayout tabLayout, int position) {

        final Typeface sHebrewTypeface = ResourcesCompat.getFont(this, R.font.open_sans_hebrew_regular);
        final Typeface sHebrewTypefaceBold = ResourcesCompat.getFont(this, R.font.open_sans_hebrew_bold);
        ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

        int tabsCount = slidingTabStrip.getChildCount();
        for (int i = 0; i < tabsCount; i++) {
            ViewGroup tabContainer = (ViewGroup) slidingTabStrip.getChildAt(i);
            int tabChildCount = tabContainer.getChildCount();
            for (int j = 0; j < tabChildCount; j++) {
                View tabViewChild = tabContainer.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    if (position == i) {
                        ((TextView) tabViewChild).setTypeface(sHebrewTypefaceBold);
                    }else{
                        ((TextView) tabViewChild).setTypeface(sHebrewTypeface);
                    }
                    ((TextView) tabViewChild).setTextSize(14);
                }
            }
        }
    }

    /**
     * Supplies exactly two pages. FragmentPagerAdapter tags the fragments it creates as
     * android:switcher:<pager id>:<position>, and onStationSelected and onSearchRequested rely on
     * that tag.
     */
    class PrePaidPagerAdapter extends FragmentPagerAdapter {
        public PrePaidPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem( int position ) {
            switch( position ) {
                case 0:
                    return new PrePaidStationsMapFragment();
                case 1:
                    return new PrepaidStationsFragment();
            }

            // Reached only for positions outside 0..1, which getCount never produces.
            return new PrepaidStationsFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch( position ) {
                case 0:
                    return getString(R.string.pre_paid_map_tab_map);
                case 1:
                    return getString(R.string.pre_paid_map_tab_list);
            }

            return super.getPageTitle(position);
        }
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    @Override
    public void onStationSelected(Station station) {
        // Position 0 is the map page; the lookup finds it only once the pager has instantiated
        // that fragment.
        String tag = "android:switcher:" + R.id.pre_paid_view_pager + ":0";
        PrePaidStationsMapFragment mapFragment = (PrePaidStationsMapFragment) getSupportFragmentManager().findFragmentByTag(tag);
        mapFragment.selectStation(station);
    }

    @Override
    public void onSearchRequested(String searchQuery) {
        // Position 1 is the list page, which receives the search text.
        String tag = "android:switcher:" + R.id.pre_paid_view_pager + ":1";
        PrepaidStationsFragment listFragment = (PrepaidStationsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        listFragment.onSearchAction(searchQuery);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rk_pre_paid_map_activity);

        views = new PrePaidViews(this);

        // The adapter uses the same fragment manager that the tag lookups search.
        views.viewPager.setAdapter(new PrePaidPagerAdapter(getSupportFragmentManager()));

        if(null != views.tabLayout) {
            views.tabLayout.setupWithViewPager(views.viewPager);
            setupViewPager();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.hotoolbar);
        // Registering the toolbar first makes it the action bar returned below.
        setSupportActionBar(toolbar);
        if(null != toolbar) {
            toolbar.setNavigationIcon(R.drawable.arrow_right);
            toolbar.setNavigationOnClickListener(view -> {
                onNavigationClicked(view);
            });
        }

        ActionBar actionBar = getSupportActionBar();

        // A missing action bar fails here, before the title and home options are set.
        if(null == actionBar) {
            throw new RuntimeException("getSupportActionBar return null");
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.title_pre_paid_map_activity);

    }
}
