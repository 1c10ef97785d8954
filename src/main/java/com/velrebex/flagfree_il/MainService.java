/*
 * Runs a Unity player as a GL live wallpaper and picks the engine for each request. onCreate
 * builds one player and one renderer, which every WallpaperEngine shares. onCreateEngine returns a
 * canvas-only NoPreviewEngine when a non-preview WallpaperEngine has already marked the wallpaper
 * as running. Otherwise it returns a new WallpaperEngine, first laying a temporary touch-blocking
 * overlay over the bottom-right corner of the screen when another package's live wallpaper, or
 * none, is active. WallpaperEngine passes touches, scroll offsets and settings to the player
 * through UnitySendMessage calls addressed to "Main Camera".
 */
package com.velrebex.flagfree_il;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mirage.livewallpaper.glLibrary.ConfigChooser;
import com.mirage.livewallpaper.glLibrary.ContextFactory;
import com.mirage.livewallpaper.glLibrary.GLES20Unity;
import com.mirage.livewallpaper.glLibrary.GLWallpaperService;
import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends GLWallpaperService implements View.OnClickListener {
	/**
	 * Created once per service and shared by every WallpaperEngine; onDestroy quits it and sets it
	 * to null, which the engines' null checks then guard against.
	 */
	private UnityPlayer player;
	private GLES20Unity renderer;
	
	/**
	 * Set by a non-preview WallpaperEngine when its surface is created and cleared when such an
	 * engine is destroyed; onCreateEngine reads it to tell whether a new engine would duplicate
	 * the running wallpaper.
	 */
	private boolean runningAsLiveWallpaper = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		player = new UnityPlayer(this);
		// The GLES mode comes from the player's own settings, falling back to 2 when the key is
		// absent, and is handed to the shared renderer.
		int glesMode = player.getSettings().getInt("gles_mode", 2);
		renderer = new GLES20Unity(player, glesMode);
	}
	
	@Override
	public void onDestroy() {
		// The overlay and its timer are released before the player quits, so neither outlives the
		// service.
		destroyButtonBlocker();
		
		if (player != null) { 
			player.quit(); 
			player = null; 
		}
		
		super.onDestroy();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		WallpaperService.Engine returnEngine = null;
		
		// With the wallpaper already on the home screen, further engines draw only a text notice
		// instead of attaching another GL view to the same player and renderer.
		if(runningAsLiveWallpaper) {
			returnEngine = new NoPreviewEngine();
		} else {
			boolean runningAsForeignLiveWallpaper = false;
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

			// No WallpaperInfo means no live wallpaper is active, which counts as foreign just as
			// another package's wallpaper does; only this package's own wallpaper skips the
			// overlay.
			if (wallpaperInfo != null) {
				String liveWallpaperPackage = wallpaperInfo.getPackageName();
				if (!liveWallpaperPackage.equals(getApplicationContext().getPackageName())) {
					runningAsForeignLiveWallpaper = true;
				}
			} else {
				runningAsForeignLiveWallpaper = true;
			}

			if (runningAsForeignLiveWallpaper) {
				createButtonBlocker();
			}
			
			returnEngine = new WallpaperEngine(this);
		}
		
		return returnEngine;
	}

	/**
	 * Draws noPreviewText as a white path with a dark halo on a plain Canvas and redraws it every
	 * 40 ms while visible.
	 */
	class NoPreviewEngine extends WallpaperService.Engine {
		String noPreviewText;
		float strokeUnit;
		private boolean visible;
		private final Handler handler = new Handler();
		private Paint paint = new Paint();
		Path stringPath = new Path();
		Path tempPath = new Path();
		Rect tempRect = new Rect();

		private final Runnable drawFrameRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			noPreviewText = getString(R.string.already_set_as_live_wallpaper);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(drawFrameRunnable);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Hiding cancels the pending frame; showing draws at once, and drawFrame then
			// reschedules itself.
			this.visible = visible;
			if (visible) {
				drawFrame();
			} else {
				handler.removeCallbacks(drawFrameRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			refitText(noPreviewText, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			handler.removeCallbacks(drawFrameRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			drawFrame();
		}

		/**
		 * lockCanvas can return null when the surface is not ready, so the canvas is drawn and
		 * posted only after a lock succeeds. Clearing callbacks before posting keeps at most one
		 * frame pending, even though several callbacks call this method.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawNoPreviewText(c);
				}
			} finally {
				if (c != null) holder.unlockCanvasAndPost(c);
			} 

			handler.removeCallbacks(drawFrameRunnable);
			if (visible) {
				handler.postDelayed(drawFrameRunnable, 40);
			}
		}

		/**
		 * Three black strokes, widening from 2 to 4 stroke units with falling alpha, build a soft
		 * shadow; a half-transparent 1-unit white stroke and an opaque white pass at stroke width
		 * 0 go on top. For a text size of 40, strokeUnit is 2, giving shadow widths of 4, 6 and 8
		 * px.
		 */
		void drawNoPreviewText(Canvas c) {
			paint.setAntiAlias(true);
			paint.setARGB(128, 0, 0, 0);
			paint.setStrokeWidth(strokeUnit * 2);
			c.drawPath(stringPath, paint);

			paint.setARGB(64, 0, 0, 0);
			paint.setStrokeWidth(strokeUnit * 3);
			c.drawPath(stringPath, paint);

			paint.setARGB(32, 0, 0, 0);
			paint.setStrokeWidth(strokeUnit * 4);
			c.drawPath(stringPath, paint);

			paint.setARGB(128, 255, 255, 255);
			paint.setStrokeWidth(strokeUnit * 1);
			c.drawPath(stringPath, paint);

			paint.setARGB(255, 255, 255, 255);
			paint.setStrokeWidth(0);
			c.drawPath(stringPath, paint);
		}

		private void refitText(String text, int textWidth, int textHeight) {
			// A zero width leaves the previous path and size as they were.
			if (textWidth > 0) {
				String widestLine = text;
				
				float widthFillRate = 0.9f;
				float heightFillRate = 0.5f;
				
				// Landscape surfaces let the text fill only 60% of the width.
				if(textWidth > textHeight) {
					widthFillRate = 0.6f;
				}
				
				// Determine which is the longest of the lines
				int max = -1;
				String[] lines = text.split("\n");
				int numLines = 0;
				for(String line : lines) {
					numLines++;
					if(max < line.length()) {
						widestLine = line;
						max = line.length();
					}
				}
				
				// If we are not using all lines, then force a single line to be within height range
				if(widestLine != null && widestLine.length() != text.length()) {
					heightFillRate = 0.14f;
				}

				int availableWidth = (int)(textWidth * widthFillRate);
				int availableHeight = (int)(textHeight * heightFillRate);

				// Binary search the appropriate point size, up to .5
				float high = 500f;
				float low = 2f;
				while (high - low > .5f) {
					float size = (high + low) / 2f;
					paint.setTextSize(size);
					paint.getTextBounds(widestLine, 0, widestLine.length(), tempRect);
					if (Math.abs(tempRect.width()) < availableWidth && Math.abs(tempRect.height()) < availableHeight) {
						low = size;
					} else {
						high = size;
					}
				}
				paint.setTextSize(low);
				
				// tempRect still holds the bounds from the last probe, which lies within half a
				// point of low.
				float lineHeight = tempRect.height() * 1.6f;
				
				// Centres the block of lines vertically around textHeight/2. With lineHeight 100
				// and a height of 1920, a single line gets a baseline of 50+960-10 = 1000, and two
				// lines get 950 and 1050.
				float YOffset = ((((numLines*-0.5f) + 1.0f)*lineHeight) + (textHeight/2)) - lineHeight*0.10f;
				float XOffset = textWidth/2;
				strokeUnit = low / 20.0f;
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setAntiAlias(false);
				paint.setTextSize(low);
				stringPath.reset();
				tempPath.reset();
				
				int lineNum = 0;
				for(String line : lines) {
					// Each line's glyph outline is added to stringPath, so drawNoPreviewText
					// paints the whole text as a single path.
					paint.getTextPath(line, 0, line.length(), XOffset, (lineHeight*lineNum++) + YOffset, tempPath);
					tempPath.close();
					stringPath.addPath(tempPath);
				}
				stringPath.close();
			}
		}
	}

	/**
	 * GL engine built on the service's shared renderer and player; it also keeps the gesture
	 * listener and the camera settings in step with the preferences file.
	 */
	class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
		private GestureDetector gestureDetector;
		private GestureListener gestureListener;
		private SharedPreferences sharedPreferences;
		
		// For wind speed
		String windSpeed;
		
		// For simulateSwipe
		private boolean simulateSwipe = true;
		/**
		 * Until xOffset has changed XOFFSET_TESTING_NUM (2) times, the launcher is treated as not
		 * scrolling. In that state the gesture listener simulates swipes and no camera offset is
		 * sent.
		 */
		private float lastXOffsetValue = 0.0f;
		private float xOffsetChangeCount = 0.0f;
		final int XOFFSET_TESTING_NUM = 2;
		
		public WallpaperEngine(GLWallpaperService service) {
			super(service);

			setEGLContextFactory(new ContextFactory());
			setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 16, 0));
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

			gestureListener = new GestureListener();
			gestureListener.SetService(MainService.this);
			gestureDetector = new GestureDetector(service, gestureListener);
			
			// Registered here and unregistered in onDestroy; refreshSettingValues pushes the
			// current values at once rather than waiting for a change.
			sharedPreferences = getSharedPreferences(MainActivity.SHARED_PREFS_NAME, MODE_PRIVATE);
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			
			refreshSettingValues();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Battery-based wind speed ("4") is recomputed each time the wallpaper is shown, since
			// the charge may have changed while it was hidden.
			if (visible) { 
				player.resume(); 
				if(windSpeed != null && windSpeed.equals("4")) {
					sendWindSpeedByBatteryLevel();
				}
			} else { 
				player.pause();
			}
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// Only a real home-screen surface marks the wallpaper as running, so later requests
			// for a preview get a NoPreviewEngine.
			if(! this.isPreview()) {
				runningAsLiveWallpaper = true;
			}
			
			if (isVisible()) { 
				player.resume(); 
				if(windSpeed != null && windSpeed.equals("4")) {
					sendWindSpeedByBatteryLevel();
				}
			} else { 
				player.pause();
			}
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			
			destroyButtonBlocker();
			
			if(sharedPreferences != null) {
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
				sharedPreferences = null;
			}
			
			// Mirrors onSurfaceCreated: only the non-preview engine may clear the flag, so closing
			// a preview never makes the running wallpaper look absent.
			if(! this.isPreview()) {
				runningAsLiveWallpaper = false;
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, 
				float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			
			// Each distinct xOffset counts once; after the second change, simulation stays off for
			// the rest of this engine's life.
			if(simulateSwipe && (lastXOffsetValue != xOffset)) {
				lastXOffsetValue  = xOffset;
				
				xOffsetChangeCount += 1;
				if(xOffsetChangeCount >= XOFFSET_TESTING_NUM) {
					simulateSwipe = false; 
					gestureListener.setSimulateSwipeEnable(simulateSwipe);
				}
			}

			if (player != null && ! isPreview() && ! simulateSwipe) {
				// The offset goes over as text, so an xOffset of 0.5 is sent as "0.5".
				UnityPlayer.UnitySendMessage("Main Camera", "SetCamOffset", String.valueOf(xOffset));
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (player != null) { 
				player.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
			}
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			refreshSettingValues();
		}
		
		private void refreshSettingValues() {
			if (player != null) { 
				// The default "4" selects a speed derived from the battery level; any other stored
				// value goes to Unity as it is.
				windSpeed = sharedPreferences.getString("wind_speed", "4");
				if(windSpeed.equals("4")) {
					sendWindSpeedByBatteryLevel();
				} else {
					UnityPlayer.UnitySendMessage("Main Camera", "SetWindSpeed", windSpeed);
				}
				
				gestureListener.setDoubleTapToOpenEnable(sharedPreferences.getBoolean("etc_double_tap_to_open", true));
				UnityPlayer.UnitySendMessage("Main Camera", "SetFPSLevel", sharedPreferences.getString("etc_fps_level", "2"));
				UnityPlayer.UnitySendMessage("Main Camera", "SetFlagTransparent", getString(R.string.flag_transparent));
			}
		}
		
		private void sendWindSpeedByBatteryLevel() {
			int batteryPercent = getCurrentBatteryPercent();
			String batteryWindSpeed;
			// Above 50% gives "3", 21 to 50% gives "2", and 20% or less gives "1"; exactly 50%
			// therefore gives "2".
			if(batteryPercent > 50) {
				batteryWindSpeed = "3";
			} else if(batteryPercent > 20) {
				batteryWindSpeed = "2";
			} else {
				batteryWindSpeed = "1";
			}
			
			UnityPlayer.UnitySendMessage("Main Camera", "SetWindSpeed", batteryWindSpeed);
		}
		
		private int getCurrentBatteryPercent() {
			int battLevel = 100;
			int battScale = 100;
			int battPercent = 100;
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver registers nothing and only returns the last sticky
			// battery broadcast.
			Intent batteryStatus= registerReceiver(null, ifilter);

			if (batteryStatus != null) {
				battLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				battScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			}

			// A missing or zero scale yields 100%, which avoids dividing by zero. A level of -1
			// with a valid scale gives a negative value, and the clamp below turns it into 0.
			// Level 45 on scale 200 gives 22.
			if (battScale <= 0) {
				return battPercent;
			}

			battPercent = battLevel  * 100 / battScale;
			
			if (battPercent < 0) battPercent = 0;
			else if (battPercent > 100) battPercent = 100;

			return battPercent;
		}
	}

	final int BUTTON_BLOCKER_LASTING_TIME = 5000;
	private Timer timer;
	private View buttonBlocker;
	// The timer hands the removal to the main thread, which owns the blocker and these fields.
	private final Handler handler = new Handler();
	final int BUTTON_BLOCKER_HEIGHT_DP = 50;
	private WindowManager windowManager;
	
	@Override
	public void onClick(View v) {
		Toast.makeText(this, R.string.now_loading_please_try_again, Toast.LENGTH_LONG).show();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void createButtonBlocker() {
		// Any existing overlay and timer are removed first, so repeated calls never stack windows
		// or timers.
		destroyButtonBlocker();
		windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null) {
			int screenWidth;
			try {
				Point size = new Point();
				windowManager.getDefaultDisplay().getSize(size);
				screenWidth = size.x;
			} catch(NoSuchMethodError e) {
				// Display.getSize() is missing on older platforms
				Display display = windowManager.getDefaultDisplay();
				screenWidth = display.getWidth();
			}
			
			// Create a transparent view over the button
			buttonBlocker = new View(this);
			buttonBlocker.setOnClickListener(this);
			buttonBlocker.setContentDescription(getString(R.string.now_loading_please_try_again));

			// Cover the bottom-right part of the screen
        	WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
        			0, 
        			0, 
        			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 
        			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
        			PixelFormat.TRANSLUCENT);
        	// The overlay is half the screen wide and 50 dp high, so a density of 2.0 gives 100
        	// px.
        	layoutParams.width =  (int)(screenWidth * 0.5f);
        	layoutParams.height = (int)(BUTTON_BLOCKER_HEIGHT_DP * getResources().getDisplayMetrics().density);
        	layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        	windowManager.addView(buttonBlocker, layoutParams);
        		
        	// After BUTTON_BLOCKER_LASTING_TIME (5000 ms), the timer's thread posts the removal to
        	// handler.
        	TimerTask timerTask = new TimerTask() {
        		@Override
        		public void run() {
        			handler.post(new Runnable() {
        				public void run() {
        					destroyButtonBlocker();
        				}
        			});
        		}
        	};
        	
        	timer = new Timer();
        	timer.schedule(timerTask, BUTTON_BLOCKER_LASTING_TIME);
		}
	}
	
	/**
	 * Can be called any number of times. A removal already posted by the timer but running after a
	 * cancel finds the fields null and does nothing.
	 */
	public void destroyButtonBlocker() {
		if(timer!= null) {
			timer.cancel();
			timer = null;
		}

		if(windowManager != null && buttonBlocker != null) {
			windowManager.removeView(buttonBlocker);
			buttonBlocker = null;
			windowManager = null;
		}
	}

	public void startSettingsActivity() {
		Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
		// NEW_TASK is needed because the launch comes from the application context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(intent);
	}
}
