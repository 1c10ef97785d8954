/*
 * Robolectric tests that drive MainActivity and SettingsActivity through view clicks, menu items
 * and preferences. They then check what the application recorded: the intents it started, the
 * latest toast, view visibility and the stored preference values. Each test builds a fresh
 * activity. Started intents are read back from the application's shadow one at a time, oldest
 * first.
 */
package com.velrebex.flagfree_il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent nextStartedActivity() {
		// Removes and returns the oldest recorded intent, or null when none is left, so each call
		// consumes one start.
		return shadowOf(app).getNextStartedActivity();
	}

	private void assertOpensFullVersionPage() {
		Intent intent = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The Play Store details page that the full-version buttons and preference must open.
		assertEquals("market://details?id=com.velrebex.flag_il", intent.getDataString());
	}

	@Test
	public void homeScreenShowsHintAndBothButtons() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView clickText = (TextView) activity.findViewById(R.id.click_text);
		assertEquals(app.getString(R.string.click_below_button_and_set), clickText.getText().toString());
		assertEquals(View.VISIBLE, clickText.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.set_live_wallpaper_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.get_the_full_version_button).getVisibility());
		// The support action bar must exist, or getSupportActionBar returns null and this line
		// throws.
		assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void setButtonOpensPreviewOfMainServiceOrToastsWhenNoChooser() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.set_live_wallpaper_button).performClick();
		Intent intent = nextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(app, MainService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

		// With activity checking on, an intent no installed activity resolves makes startActivity
		// throw, so this second click takes the failure path and must show the toast.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.set_live_wallpaper_button).performClick();
		assertEquals(app.getString(R.string.failed_to_start_live_wallpaper_chooser), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activeWallpaperHidesHintAndSetButton() {
		// Granted so that setWallpaperComponent can run, making MainService the current live
		// wallpaper before the activity is created.
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MainService.class));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Visibility is decided when the activity sets up, so the wallpaper must be set before
		// buildActivity.
		assertEquals(View.GONE, activity.findViewById(R.id.click_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.set_live_wallpaper_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.get_the_full_version_button).getVisibility());
	}

	@Test
	public void fullVersionButtonOpensStorePageAndSurvivesNoStore() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.get_the_full_version_button).performClick();
		assertOpensFullVersionPage();

		// As above, the store intent now fails to resolve.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.get_the_full_version_button).performClick();
		// Nothing is recorded and no exception escapes the click, so the failed store launch is
		// absorbed.
		assertNull(nextStartedActivity());
	}

	@Test
	public void settingsMenuItemOpensSettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsScreenStoresIntoPreferencesFile() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// These are the list preferences' defaults on a first run.
		assertEquals("4", ((ListPreference) activity.findPreference("wind_speed")).getValue());
		assertEquals("2", ((ListPreference) activity.findPreference("etc_fps_level")).getValue());
		((CheckBoxPreference) activity.findPreference("etc_double_tap_to_open")).setChecked(false);
		// Mode 0 is MODE_PRIVATE. Reading this named file, not the default preferences, proves the
		// settings screen writes where the service and activity read.
		SharedPreferences preferences = app.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, 0);
		assertFalse(preferences.getBoolean("etc_double_tap_to_open", true));
	}

	@Test
	public void settingsHomeGoesBackToMainActivityWithClearTop() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent intent = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Masked so only the clear-top bit is tested, whatever other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void fullVersionPreferenceOpensStorePage() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference fullVersion = activity.findPreference("full_version");
		// Calls the listener directly, as a click on the preference would.
		fullVersion.getOnPreferenceClickListener().onPreferenceClick(fullVersion);
		assertOpensFullVersionPage();
	}
}
