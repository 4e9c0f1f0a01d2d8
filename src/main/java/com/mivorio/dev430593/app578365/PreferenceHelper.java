package com.mivorio.dev430593.app578365;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Completes the settings that the preferences XML can't fill by itself.
 */
final class PreferenceHelper {

    /**
     * Lists the PlayerType names as the choices of DEFAULT_PLAY_MODE.
     */
    static void setUp(PreferenceFragmentCompat fragment) {
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        PlayerType[] types = PlayerType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].name();
        }
        // Shown labels and stored values are the same enum names, so renaming a PlayerType
        // constant leaves saved values matching no entry.
        playMode.setEntries(names);
        playMode.setEntryValues(names);
    }
}
