package com.zensaren.zensaren.ui.activites;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;

import java.util.Locale;

/**
 * Settings screen, opened from the avatar of every screen. It offers only what the switch flags
 * name: the current child (child or school switch), the language, the theme, and log out. The
 * screens act on the flags in their onResume once the user goes back.
 */
public class SettingsActivity extends AppCompatActivity {

    SettingsManager settingsManager;
    CoreDataManager mainDB;

    Toolbar myToolbar;
    LinearLayout childrenSection;
    RadioGroup childrenGroup;
    RadioGroup languageGroup;
    SwitchCompat darkThemeSwitch;
    Button logoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);

        //Configuramos el tema antes de cargar la vista
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_settings);

        mainDB = new CoreDataManager(this);

        linkViews();
        SubFunctionsActivity.setUpToolbar(this, myToolbar, settingsManager, getResources().getString(R.string.settings_title));

        // Each section is filled from the stored settings before its listener is set, so the
        // initial check does not count as a change.
        setUpChildren();
        setUpLanguage();
        setUpTheme();

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsManager.logout();
            }
        });
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        childrenSection = findViewById(R.id.settings_children_section);
        childrenGroup = findViewById(R.id.settings_children);
        languageGroup = findViewById(R.id.settings_language);
        darkThemeSwitch = findViewById(R.id.settings_theme_dark);
        logoutBtn = findViewById(R.id.settings_logout);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow goes back to the screen that opened this one, whose onResume reacts to
        // the switch flags.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //HIJOS
    private void setUpChildren() {

        Cursor res = mainDB.getAllData("table_child", "", null);

        int checkedId = View.NO_ID;

        // Columns: 1 idSchool, 2 idChild, 3 idBranchOffice, 4 avatarStatus, 5 name.
        while (res.moveToNext()) {

            ChildOption child = new ChildOption(
                    res.getInt(1),
                    res.getInt(2),
                    res.getInt(3),
                    res.getString(4),
                    res.getString(5));

            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setText(child.name);
            button.setTag(child);
            // Ids are generated anew on every start, so saved states would not match anyway.
            button.setSaveEnabled(false);
            childrenGroup.addView(button, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

            if (child.idChild == settingsManager.getIdChildUser()) {
                checkedId = button.getId();
            }
        }

        res.close();

        if (childrenGroup.getChildCount() == 0) {
            childrenSection.setVisibility(View.GONE);
            return;
        }

        if (checkedId != View.NO_ID) {
            childrenGroup.check(checkedId);
        }

        childrenGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View button = group.findViewById(checkedId);
                if (button != null && button.getTag() instanceof ChildOption) {
                    chooseChild((ChildOption) button.getTag());
                }
            }
        });
    }

    /**
     * Stores the chosen child as the current one. A child in another school or branch office
     * also changes those ids and sets the school switch (the screens restart); otherwise the
     * child switch is set (the screens reload the page and the avatar).
     */
    private void chooseChild(ChildOption child) {

        if (child.idChild == settingsManager.getIdChildUser()) {
            return;
        }

        settingsManager.setIdChildUser(child.idChild);
        settingsManager.setAvatarStatus(child.avatarStatus != null ? child.avatarStatus : "N");

        if (child.idSchool != settingsManager.getIdSchool() || child.idBranchOffice != settingsManager.getIdBranchOffice()) {
            settingsManager.setIdSchool(child.idSchool);
            settingsManager.setIdBranchOffice(child.idBranchOffice);
            settingsManager.setHasSchoolSwitch(true);
        } else {
            settingsManager.setHasChildSwitch(true);
        }
    }

    //IDIOMA
    private void setUpLanguage() {

        String language = settingsManager.getLanguage();

        // "" is the device's language. A stored code that is not offered leaves nothing checked.
        if (language.equals("")) {
            languageGroup.check(R.id.settings_language_device);
        } else if (language.equals("es")) {
            languageGroup.check(R.id.settings_language_es);
        } else if (language.equals("en")) {
            languageGroup.check(R.id.settings_language_en);
        }

        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.settings_language_device) {
                    chooseLanguage("");
                } else if (checkedId == R.id.settings_language_es) {
                    chooseLanguage("es");
                } else if (checkedId == R.id.settings_language_en) {
                    chooseLanguage("en");
                }
            }
        });
    }

    /**
     * Stores and applies the language, as ContactActivity.setLocale does; "" is the device's
     * language. The screens restart on the flag in it, and the emptied markers make them fetch
     * the feed, notifications and functions again in it.
     */
    private void chooseLanguage(String language) {
        if (!language.equals(settingsManager.getLanguage())) {
            settingsManager.setLanguage(language);
            settingsManager.setHasLanguageSwitch(true);

            Resources res = getApplicationContext().getResources();
            Configuration conf = res.getConfiguration();
            conf.setLocale(language.equals("") ? Resources.getSystem().getConfiguration().getLocales().get(0) : new Locale(language));
            res.updateConfiguration(conf, res.getDisplayMetrics());

            settingsManager.setFbUserFeed("");
            settingsManager.setFbBranchOfficeFeed("");
            settingsManager.setFbUserNotification("");
            settingsManager.setFbBranchOfficeNotification("");
            settingsManager.setFbFunctions("");
        }
    }

    //TEMA
    private void setUpTheme() {

        darkThemeSwitch.setChecked(settingsManager.getTheme() == R.style.DarkTheme);

        darkThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isDark = settingsManager.getTheme() == R.style.DarkTheme;
                if (isChecked != isDark) {
                    settingsManager.setDarkTheme(isChecked);
                    settingsManager.setHasThemeSwitch(true);
                    // The theme is applied in onCreate, so this screen is rebuilt to show it.
                    recreate();
                }
            }
        });
    }

    /**
     * One row of table_child, kept as the tag of its RadioButton.
     */
    static class ChildOption {

        final int idSchool;
        final int idChild;
        final int idBranchOffice;
        final String avatarStatus;
        final String name;

        ChildOption(int idSchool, int idChild, int idBranchOffice, String avatarStatus, String name) {
            this.idSchool = idSchool;
            this.idChild = idChild;
            this.idBranchOffice = idBranchOffice;
            this.avatarStatus = avatarStatus;
            this.name = name;
        }
    }
}
