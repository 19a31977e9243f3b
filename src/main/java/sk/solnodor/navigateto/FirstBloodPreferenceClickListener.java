/*
 * Click handler that raises MainActivity's static first_blood flag and closes the settings screen;
 * returning true marks the click as handled.
 */
package sk.solnodor.navigateto;

import android.preference.Preference;

class FirstBloodPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final MainActivity.SettingsActivity activity;
    FirstBloodPreferenceClickListener(MainActivity.SettingsActivity activity) {
        this.activity =activity;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        MainActivity.first_blood = true;
        activity.finish();
        return true;
    }
}
