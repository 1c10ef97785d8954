/*
 * Shows the start screen that leads the user to this live wallpaper. onCreate binds the views and
 * sends both buttons to this activity's own onClick. onResume hides the prompt and the set button
 * whenever the active live wallpaper belongs to this package. onClick opens the system wallpaper
 * picker in whatever form the platform version supports, and the options menu opens
 * SettingsActivity.
 */
package com.velrebex.flagfree_il;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends SherlockActivity implements View.OnClickListener {
	/**
	 * Name of the preferences file that SettingsActivity writes and that MainService's wallpaper
	 * engine reads and listens to.
	 */
	public final static String SHARED_PREFS_NAME = "Preferences";
	
	TextView clickText;
	Button setLiveWallpaperButton;
	Button getTheFullVersionButton;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.main);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		
		clickText = (TextView)findViewById(R.id.click_text);
		// Above ICE_CREAM_SANDWICH_MR1 the button can open this wallpaper directly, so the prompt
		// text is swapped to match; older versions keep the layout's text.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			clickText.setText(R.string.click_below_button_and_set);
		}
		
		setLiveWallpaperButton = (Button)findViewById(R.id.set_live_wallpaper_button);
		setLiveWallpaperButton.setOnClickListener(this);
		
		getTheFullVersionButton = (Button)findViewById(R.id.get_the_full_version_button);
		getTheFullVersionButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, not just in onCreate, so coming back from the picker after
		// setting the wallpaper hides the button straight away.
		boolean runningAsLiveWallpaper = false;
		WallpaperManager wManager = WallpaperManager.getInstance(this);
		WallpaperInfo wInfo = wManager.getWallpaperInfo();
		if (wInfo != null) {
			String liveWallpaperPackage = wInfo.getPackageName();
			if (liveWallpaperPackage.equals(getApplicationContext().getPackageName())) {
				runningAsLiveWallpaper = true;
			}
		}

		if(! runningAsLiveWallpaper) {
			clickText.setVisibility(View.VISIBLE);
			setLiveWallpaperButton.setVisibility(View.VISIBLE);
			 
		} else {
			clickText.setVisibility(View.GONE);
			setLiveWallpaperButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch(item.getItemId()) {
		case R.id.settings:
			// A failure to open settings is ignored, and the item is still reported as handled.
			try {
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
			} catch(Exception e) {
			}
			returnValue = true;
			break;
		}

		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.set_live_wallpaper_button:
			try {
				Intent intent = new Intent();

				// Newer platforms can preselect MainService in the change-live-wallpaper screen;
				// older ones only offer the general chooser, so a toast tells the user what to
				// pick there.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
					
					String pkg = MainService.class.getPackage().getName();
					String cls = MainService.class.getCanonicalName();
					intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
							new ComponentName(pkg, cls));
				}
				else {
					intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
					Toast.makeText(this, R.string.please_select_country_flag, Toast.LENGTH_LONG).show();
				}

				startActivity(intent);
			}
			catch(Exception e) {
				// Shown when no activity handles the intent or the launch throws for any other
				// reason.
				Toast.makeText(this, R.string.failed_to_start_live_wallpaper_chooser, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.get_the_full_version_button:
			PurchaseLinker.puchase(this);
			break;
		}
	}
}
