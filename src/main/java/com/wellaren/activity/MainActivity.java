/*
 * Builds the start screen in two steps: it picks the light or dark AppCompat theme from the
 * ThemeManager, then adds a WebFragment for the DataManager's start module, passing its id as the
 * "ModuleId" argument. The up arrow is turned into a back press.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.daily.odds.soccer.tips.R;
import com.wellaren.common.Theme;
import com.wellaren.context.ApplicationContext;
import com.wellaren.web.WebFragment;

/**
 * The start screen: the app's start module in a WebFragment, under the AppCompat theme of the
 * user's theme mode.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) getApplication();
        // The theme has to be set before super.onCreate, which builds the window with whatever
        // theme is current.
        setTheme(appContext.themeManager.getThemeMode() == Theme.Mode.DARK
                ? R.style.Theme_AppCompat : R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the WebFragment itself.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // getStartModule throws when modules.json held no entries, so start-up depends on at
            // least one module.
            arguments.putLong("ModuleId", appContext.dataManager.getStartModule().getId());
            WebFragment fragment = new WebFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells AppCompat that the up event was handled.
        onBackPressed();
        return true;
    }
}
