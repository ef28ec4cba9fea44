/*
 * Robolectric tests of the about screen: the application object and its context, the text fields
 * shown, the analytics notice following consent, and Up finishing the activity. Consent is static
 * state, so revokeConsent switches it off after every test to keep one test's consent out of the
 * next.
 */
package com.melrolio.KirkFranklinMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @After
    public void revokeConsent() {
        AndromoApplication.applyAnalyticsConsent(false);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void applicationStartsThroughItsStandIns() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void showsTitleVersionAndCreditsWithoutAnalyticsNotice() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals("About Kirk Franklin Music", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright 2019", text(about, R.id.copyright));
        // Consent is off here, so the notice stays hidden; this relies on no earlier test leaving
        // consent on.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_andromo).getVisibility());
    }

    @Test
    public void analyticsNoticeFollowsConsent() {
        // Consent is applied before setupActivity, so the screen is built with it already on.
        AndromoApplication.applyAnalyticsConsent(true);
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void upClosesTheScreen() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        // android.R.id.home is the id the action bar's Up button sends as a menu item.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

}
