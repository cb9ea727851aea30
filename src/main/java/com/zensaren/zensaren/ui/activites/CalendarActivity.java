package com.zensaren.zensaren.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.Constants;

/**
 * MainActivity's second top tab: the school's events page, shown the way ContactActivity shows
 * the contact page, under MainActivity's two top tabs with the second selected. The bottom bar
 * stays on tab 0, the home screen this tab belongs to.
 */
public class CalendarActivity extends ContactActivity {

    @Override
    protected String pagePath() { return Constants.calendarPath; }

    @Override
    protected int pageTitle() { return R.string.calendar_title; }

    @Override
    protected int pageTab() { return 0; }

    // The contact marker belongs to the contact page only.
    @Override
    protected String pageExtraParam() { return "0"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTabs();
    }

    private void setUpTabs() {
        // MainActivity's two top tabs, put under the toolbar of the shared contact layout.
        TabLayout tabs = new TabLayout(this);
        ((ViewGroup) myToolbar.getParent()).addView(tabs, 1);

        // Both tabs are added, the second selected, before the listener, so setup fires nothing.
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_feed)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_calendar)), true);

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The first tab goes back to the feed.
                if(tab.getPosition() == 0){
                    Intent i2 = new Intent(CalendarActivity.this, MainActivity.class);
                    startActivity(i2);
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });
    }
}
