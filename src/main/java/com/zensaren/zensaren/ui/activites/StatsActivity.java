package com.zensaren.zensaren.ui.activites;

import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.Constants;

/**
 * Bottom tab 3: the school's stats page, shown the way ContactActivity shows the contact page.
 */
public class StatsActivity extends ContactActivity {

    @Override
    protected String pagePath() { return Constants.statsPath; }

    @Override
    protected int pageTitle() { return R.string.stats_title; }

    @Override
    protected int pageTab() { return 3; }

    // The contact marker belongs to the contact page only.
    @Override
    protected String pageExtraParam() { return "0"; }
}
