/*
 * Exercises the settings screen and what it changes on the main screen: the navigation apps
 * offered, the summaries, integer checks, the limits applied when settings return, the menu and
 * about entries, the order in which back closes things, and the import of Waze favourites. The
 * settings activity is built from the intent the main activity started. Its result is passed back
 * explicitly with receiveResult, and only then do the new limits show on the main screen.
 */
package sk.solnodor.navigateto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

public class SettingsTest extends AppTest {

    @SuppressWarnings("deprecation")
    private ActivityController<MainActivity.SettingsActivity> openSettings(Intent started) {
        // Checks that the intent targets SettingsActivity, then builds that activity through the
        // full create, start and resume setup.
        assertEquals(MainActivity.SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.SettingsActivity.class, started).setup();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsListTheAppsCheckNumbersAndApplyTheLimitsOnReturn() throws Exception {
        installNavigation("waze");
        start();
        tap(destinations(), "Airport");
        tap(destinations(), "Eurovea");
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ActivityController<MainActivity.SettingsActivity> settings = openSettings(started);
        MainActivity.SettingsActivity screen = settings.get();
        ListPreference nav = (ListPreference) screen.findPreference("pref_navigation");
        // Only the installed Waze and the system default are offered, and the stored choice shows
        // as the summary.
        assertArrayEquals(new CharSequence[] { "Waze", "System default" }, nav.getEntries());
        assertEquals("Waze", nav.getSummary());
        assertEquals("Hybrid", screen.findPreference("pref_gMapType").getSummary());
        // In this run the Waze migration entry is disabled.
        assertFalse(screen.findPreference("pref_migrate_waze").isEnabled());

        EditTextPreference items = (EditTextPreference) screen.findPreference("pref_numitems");
        assertEquals("10", items.getSummary());
        // A value that is not an integer is refused with a toast, and the summary keeps 10.
        items.setText("many");
        assertEquals("Value must be an integer!", ShadowToast.getTextOfLatestToast());
        assertEquals("10", items.getSummary());
        // New values: 3 destinations, 1 history entry and the terrain map type.
        items.setText("3");
        ((EditTextPreference) screen.findPreference("pref_numhistoryitems")).setText("1");
        ((ListPreference) screen.findPreference("pref_gMapType")).setValue("TERRAIN");
        assertEquals("Terrain", screen.findPreference("pref_gMapType").getSummary());
        screen.finish();
        // The result goes back to the main activity explicitly; the new list limits must apply
        // right after.
        shadowOf(main.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(3, destinations().getAdapter().getCount());
        assertEquals(1, history().getAdapter().getCount());
        // Opening New shows the map fragment, whose text reports the chosen map type.
        click("New");
        assertTrue(Start.texts(main.get().getSupportFragmentManager().findFragmentById(R.id.google_map).getView())
                .contains("Map TERRAIN"));
    }

    @Test
    public void theMenuButtonOpensSettingsAndAboutShowsTheVersion() throws Exception {
        ShadowViewConfiguration.setHasPermanentMenuKey(false); // a phone without a menu key
        start();
        // With no menu key, the on-screen Menu button opens settings directly.
        click("Menu");
        assertEquals(MainActivity.SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main.get()).clickMenuItem(R.id.action_about);
        assertEquals("NavigateTo... version 1.0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheTopScreenThenStopsTheServiceAndTheApp() throws Exception {
        // Back first closes the edit fragment, then the detail fragment, and only the third press
        // finishes the activity and stops the service.
        start();
        longPress(destinations(), "Airport");
        click("Edit");
        main.get().onBackPressed();
        // Fragment pops run on the main looper, so it is idled before the check.
        shadowOf(getMainLooper()).idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("edit"));
        main.get().onBackPressed();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("destdetailfragment"));
        assertFalse(main.get().isFinishing());
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wazeFavouritesAreImportedWithHomeAndWorkAndTheSettingAsksAgain() throws Exception {
        // Only the F rows are imported, and coordinates are millionths of a degree: 48219000 gives
        // 48.219.
        File waze = new File(Environment.getExternalStorageDirectory(), "waze/history");
        waze.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(waze)) {
            out.write("F,Hill,Bratislava,1,x,Home,48150000,17100000\n"
                    + "R,ignored,,,,Recent,48000000,17000000\n"
                    + "F,Lake,Senec,2,x,Sunny Lake,48219000,17400000\n"
                    + "F,Tower,Bratislava,3,x,Work,48160000,17120000\n");
        }
        start();
        assertEquals("Import Favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The favourites grid must reach five children, among them Home, Work and Sunny Lake.
        assertTrue(Start.waitFor(() -> favorites().getChildCount() == 5, 5000));
        String shown = Start.texts(favorites());
        assertTrue(shown, shown.contains("Home") && shown.contains("Work") && shown.contains("Sunny Lake"));
        String imported = server("/favorites");
        // Each imported favourite is sent to the server with text 2 built from city, name and
        // number, for example Senec Lake 2.
        assertTrue(imported.contains("<text id=\"2\">Senec Lake 2</text>"));
        assertTrue(imported.contains("<latitude>48.219</latitude><longitude>17.4</longitude>"));

        // The main activity is paused while settings run and resumed afterwards, and on resume it
        // asks to import again.
        main.pause();
        ActivityController<MainActivity.SettingsActivity> settings = Robolectric.buildActivity(
                MainActivity.SettingsActivity.class).setup();
        @SuppressWarnings("deprecation")
        Preference migrate = settings.get().findPreference("pref_migrate_waze");
        assertTrue(migrate.isEnabled());
        // The migration entry finishes settings; ShadowAlertDialog.reset clears the first dialog,
        // so the one checked after resume is the new prompt.
        migrate.getOnPreferenceClickListener().onPreferenceClick(migrate);
        assertTrue(settings.get().isFinishing());
        ShadowAlertDialog.reset();
        main.resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("Import Favorites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
    }
}
