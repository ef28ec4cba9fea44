package com.melrolio.KirkFranklinMusic;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty and final, so subclasses cannot override a().
     */
    @Override
    public final void a() {
    }

}
