/*
 * Robolectric tests for MainService that play the wallpaper system's part: they bind the service
 * and attach engines through IWallpaperService, then act on those engines. Results are read from
 * the "UnityPlayer" log tag, where each UnityPlayer call leaves a line, as well as from private
 * fields by reflection, toasts and started intents. @Before creates the service for every test,
 * attachEngine collects every engine it attaches, and @After destroys those engines before the
 * service.
 */
package com.velrebex.flagfree_il;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mirage.livewallpaper.glLibrary.GLES20Unity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every engine attached in a test, in attach order; the last one is the newest.
	 */
	private final List<IWallpaperEngine> engines = new ArrayList<>();
	private ServiceController<MainService> controller;
	private MainService service;

	@Before
	public void startService() {
		controller = Robolectric.buildService(MainService.class).create();
		service = controller.get();
	}

	@After
	public void endService() throws RemoteException {
		// As the wallpaper system does: engines end before the service.
		for (IWallpaperEngine engine : engines) {
			engine.destroy();
		}
		// Runs the queued engine teardown before the service goes, so engine cleanup sees a live
		// service.
		ShadowLooper.idleMainLooper();
		controller.destroy();
	}

	/** Does the wallpaper system's part: a new engine of the service gets a 480x800 surface. */
	private <T> T attachEngine(boolean isPreview) throws RemoteException {
		// The binder returned for the wallpaper interface is used as a real wallpaper host would,
		// with a TYPE_WALLPAPER window, a 480x800 size and an empty padding rect.
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(
				new IWallpaperConnection.Stub() {
					public void attachEngine(IWallpaperEngine engine, int displayId) {
						engines.add(engine);
					}
					public void engineShown(IWallpaperEngine engine) {}
					public ParcelFileDescriptor setWallpaper(String name) { return null; }
					public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
					public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
				},
				new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, isPreview, 480, 800, new Rect(), 0, 1, null);
		// Engine creation runs from a message on the main looper; without idling, the connection's
		// attachEngine has not yet added the engine to the list.
		ShadowLooper.idleMainLooper();
		// The wrapper's mEngine field holds the service's own Engine. The generic return lets
		// callers take it as the type they expect, with a ClassCastException if that guess is
		// wrong.
		return ReflectionHelpers.getField(engines.get(engines.size() - 1), "mEngine");
	}

	private void setThisAsLiveWallpaper() {
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, MainService.class));
	}

	/** What the Unity player stand-in was told, in order. */
	private List<String> playerLog() {
		List<String> messages = new ArrayList<>();
		// Entries come back in logging order, which is the order the player was called.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private String lastSent(String method) {
		String last = null;
		for (String message : playerLog()) {
			// Keeps the last match, so the result is the most recent value sent; null if none was
			// sent.
			if (message.startsWith("Main Camera." + method + "(")) last = message;
		}
		return last;
	}

	private void touch(MainService.WallpaperEngine engine, long time, int action, float x) {
		// Down time 0, y fixed at 400 and meta state 0; only the event time, action and x vary
		// between calls.
		engine.onTouchEvent(MotionEvent.obtain(0, time, action, x, 400, 0));
	}

	/**
	 * Two 50 ms taps at the same x, 100 ms apart, so the second down falls within
	 * GestureDetector's double-tap timeout and slop.
	 */
	private void doubleTap(MainService.WallpaperEngine engine, long start) {
		touch(engine, start, MotionEvent.ACTION_DOWN, 200);
		touch(engine, start + 50, MotionEvent.ACTION_UP, 200);
		touch(engine, start + 150, MotionEvent.ACTION_DOWN, 200);
		touch(engine, start + 200, MotionEvent.ACTION_UP, 200);
	}

	private void prefs(String key, String value) {
		// commit writes synchronously, so preference listeners have run before the next assertion.
		app.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, 0).edit().putString(key, value).commit();
	}

	private void battery(int level, int scale) {
		// A sticky broadcast is returned at once by a later registerReceiver for
		// ACTION_BATTERY_CHANGED, so the engine can read the level on demand.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	@Test
	public void serviceCreatesThePlayerAndQuitsItOnDestroy() {
		// "created" comes first in the log, so the player is built while the service is created.
		assertEquals("created", playerLog().get(0));
		controller.destroy();
		assertTrue(playerLog().contains("quit"));
	}

	@Test
	public void ownLiveWallpaperGetsGlEngineWithoutBlockerThenPreviewsGetNoPreviewEngine() throws RemoteException {
		setThisAsLiveWallpaper();
		assertTrue(attachEngine(false) instanceof MainService.WallpaperEngine);
		// No blocker is placed once this service is already the live wallpaper.
		assertNull(ReflectionHelpers.getField(service, "buttonBlocker"));
		// With this service already the live wallpaper, a preview gets the text-only engine rather
		// than a second GL one.
		assertTrue(attachEngine(true) instanceof MainService.NoPreviewEngine);
	}

	@Test
	public void noPreviewEngineFitsItsTextAndRedrawsWhileVisible() throws RemoteException {
		setThisAsLiveWallpaper();
		attachEngine(false);
		MainService.NoPreviewEngine engine = attachEngine(true);
		assertEquals(app.getString(R.string.already_set_as_live_wallpaper), engine.noPreviewText);
		// A positive stroke unit shows that the text was measured against the surface size.
		assertTrue(engine.strokeUnit > 0);

		Handler handler = ReflectionHelpers.getField(engine, "handler");
		Runnable drawFrame = ReflectionHelpers.getField(engine, "drawFrameRunnable");
		engine.onVisibilityChanged(true);
		// Becoming visible posts the redraw runnable, and becoming invisible removes it, so
		// nothing is drawn while hidden.
		assertTrue(handler.hasCallbacks(drawFrame));
		engine.onVisibilityChanged(false);
		assertFalse(handler.hasCallbacks(drawFrame));
	}

	@Test
	public void blockerCoversBottomRightShowsLoadingToastAndGoesWithEngine() throws RemoteException {
		MainService.WallpaperEngine engine = attachEngine(false);
		View blocker = ReflectionHelpers.getField(service, "buttonBlocker");
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) blocker.getLayoutParams();
		// The width is half the screen, and the height is 50 dp in pixels; at density 2.0 that is
		// 100 px.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels / 2, params.width);
		assertEquals((int) (50 * app.getResources().getDisplayMetrics().density), params.height);
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);

		blocker.performClick();
		assertEquals(app.getString(R.string.now_loading_please_try_again), ShadowToast.getTextOfLatestToast());

		engine.onDestroy();
		assertNull(ReflectionHelpers.getField(service, "buttonBlocker"));
	}

	@Test
	public void blockerTimesOutOnTheMainThread() throws Exception {
		attachEngine(true);
		// The timer only asks the main thread, which owns the blocker, to remove it.
		Thread.sleep(service.BUTTON_BLOCKER_LASTING_TIME + 1000);
		// The removal has only been posted to the main looper, so the blocker is still present
		// here.
		assertNotNull(ReflectionHelpers.getField(service, "buttonBlocker"));
		ShadowLooper.idleMainLooper();
		assertNull(ReflectionHelpers.getField(service, "buttonBlocker"));
	}

	@Test
	public void engineSendsSettingsToMainCameraAtStartAndOnChange() throws RemoteException {
		// Written before attaching so that the engine reads them when it starts.
		prefs("wind_speed", "2");
		prefs("etc_fps_level", "3");
		attachEngine(false);
		assertEquals("Main Camera.SetWindSpeed(2)", lastSent("SetWindSpeed"));
		assertEquals("Main Camera.SetFPSLevel(3)", lastSent("SetFPSLevel"));
		assertEquals("Main Camera.SetFlagTransparent(" + app.getString(R.string.flag_transparent) + ")",
				lastSent("SetFlagTransparent"));

		prefs("wind_speed", "1");
		// A change made after start is sent at once, so the engine must be listening for
		// preference changes.
		assertEquals("Main Camera.SetWindSpeed(1)", lastSent("SetWindSpeed"));
	}

	@Test
	public void batteryWindSpeedFollowsTheBatteryBands() throws RemoteException {
		// No battery broadcast yet counts as full.
		MainService.WallpaperEngine engine = attachEngine(false);
		assertEquals("Main Camera.SetWindSpeed(3)", lastSent("SetWindSpeed"));

		// The scale is 200. 100 (exactly 50%) gives 2 while 102 (51%) gives 3, and 40 (20%) gives
		// 1 while 42 (21%) gives 2, so the bands break above 50% and above 20%.
		int[][] levelsAndSpeeds = { { 100, 2 }, { 102, 3 }, { 40, 1 }, { 42, 2 } };
		for (int[] levelAndSpeed : levelsAndSpeeds) {
			battery(levelAndSpeed[0], 200);
			// Each visibility change re-reads the sticky battery broadcast and resends the speed.
			engine.onVisibilityChanged(true);
			assertEquals("Main Camera.SetWindSpeed(" + levelAndSpeed[1] + ")", lastSent("SetWindSpeed"));
		}
	}

	@Test
	public void doubleTapOpensSettingsUnlessTurnedOff() throws RemoteException {
		MainService.WallpaperEngine engine = attachEngine(false);
		int windowFlags = ReflectionHelpers.getField(engine, "mWindowFlags");
		// FLAG_NOT_TOUCHABLE must be clear, or touches never reach the engine.
		assertEquals(0, windowFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		doubleTap(engine, 0);
		// Touches are also passed on to the player, besides feeding the gesture detector.
		assertTrue(playerLog().contains("touch " + MotionEvent.ACTION_DOWN));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// NEW_TASK is needed because the settings screen is started from a service context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		app.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, 0).edit()
				.putBoolean("etc_double_tap_to_open", false).commit();
		// Starting at 1000 ms keeps these taps from pairing with the earlier double tap.
		doubleTap(engine, 1000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void swipesAreSimulatedUntilTheLauncherOffsetChangesTwice() throws RemoteException {
		MainService.WallpaperEngine engine = attachEngine(false);
		// The finger moves left by 50 px, so distanceX is +50 and the offset rises from 0.5 by 50
		// divided by the screen width.
		touch(engine, 0, MotionEvent.ACTION_DOWN, 300);
		touch(engine, 50, MotionEvent.ACTION_MOVE, 250);
		touch(engine, 100, MotionEvent.ACTION_UP, 250);
		// The regex keeps only the argument between the parentheses.
		float offset = Float.parseFloat(lastSent("SetCamOffset").replaceAll(".*\\((.*)\\)", "$1"));
		assertTrue(offset > 0.5f && offset <= 1f);

		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		// Neither 0.25 call reaches Main Camera, so the last value sent is still the simulated
		// one.
		assertEquals("Main Camera.SetCamOffset(" + offset + ")", lastSent("SetCamOffset"));
		engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
		// After the two earlier calls, launcher offsets are sent to Main Camera as they are.
		assertEquals("Main Camera.SetCamOffset(0.75)", lastSent("SetCamOffset"));

		int sent = playerLog().size();
		touch(engine, 1000, MotionEvent.ACTION_DOWN, 300);
		touch(engine, 1050, MotionEvent.ACTION_MOVE, 250);
		// Simulation is now off, so the scroll sends no SetCamOffset and only the two touch lines
		// are added.
		assertEquals(sent + 2, playerLog().size()); // the two touches alone
	}

	@Test
	public void glEngineRendersThroughTheUnityRendererContinuously() throws RemoteException {
		MainService.WallpaperEngine engine = attachEngine(false);
		GLSurfaceView view = ReflectionHelpers.getField(engine, "glSurfaceView");
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
		// The view draws on the engine's own surface holder, not one of its own.
		assertTrue(view.getHolder() == engine.getSurfaceHolder());

		GLES20Unity renderer = ReflectionHelpers.getField(service, "renderer");
		// Null arguments suffice because GLES20Unity passes only the mode and the size on to the
		// player.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		assertTrue(playerLog().containsAll(List.of("surface created, GLES mode 2", "surface 480x800")));
	}
}
