package com.zensaren.zensaren.ui.activites;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A function of type "W": the page of FunctionsLActivity (title, avatar when multiUser is "S",
 * Back through the page history only when backHistory is "S", "finish:" links, bottom bar on tab
 * 1) without the drawer sections, since W data carries no "sections".
 */
public class FunctionsWActivity extends FunctionsLActivity {

    @Override
    public void setUpDrawer() {
        // No drawer: the menu button is hidden and the drawer stays closed. The toolbar's back
        // button still closes the screen through onOptionsItemSelected.
        menuBtn.setVisibility(View.GONE);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
