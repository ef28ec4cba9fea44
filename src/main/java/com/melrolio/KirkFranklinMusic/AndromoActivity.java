package com.melrolio.KirkFranklinMusic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every screen: colours the status bar, lets the screen set its content, installs the
 * toolbar as the action bar, and handles Up and the About menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar lookup. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /** Called by the ads SDK once a delayed banner may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** A palette swatch for the toolbar; -1 means no swatch was found. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds the app-wide items after the screen's own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the first parent class that exists, else just closes the screen.
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }
                catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ThemeChecker {

        /** The app runs on an AppCompat (material) theme. */
        public boolean matchesTheme(Context context, String themeName) {
            return "material".equals(themeName);
        }

    }

}
