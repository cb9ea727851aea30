package com.zensaren.zensaren.ui.activites;

/**
 * A popup from MainActivity.parsePopup: its page shown the way FunctionsWActivity shows a W page.
 * The "isPopup" extra only tells where it was started from; it changes nothing here.
 */
public class WebActivity extends FunctionsWActivity {
}
