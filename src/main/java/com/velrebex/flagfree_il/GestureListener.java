package com.velrebex.flagfree_il;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Wallpaper gestures: a double tap opens the settings, and until the launcher's offsets take
 * over, horizontal scrolls move the camera as the launcher's swipes would.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener {
	private MainService service;
	private boolean simulateSwipeEnable = true;
	private boolean doubleTapToOpenEnable = true;
	
	// Same 0 to 1 range as the launcher's xOffset; starts on the middle page.
	private float camOffset = 0.5f;

	public void SetService(MainService service) {
		this.service = service;
	}

	public void setSimulateSwipeEnable(boolean enable) {
		simulateSwipeEnable = enable;
	}

	public void setDoubleTapToOpenEnable(boolean enable) {
		doubleTapToOpenEnable = enable;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(doubleTapToOpenEnable) {
			service.startSettingsActivity();
		}
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(simulateSwipeEnable) {
			// A finger moving left (positive distance) scrolls towards the right-hand pages.
			int screenWidth = service.getResources().getDisplayMetrics().widthPixels;
			camOffset = Math.max(0f, Math.min(1f, camOffset + distanceX / screenWidth));
			UnityPlayer.UnitySendMessage("Main Camera", "SetCamOffset", String.valueOf(camOffset));
		}
		return true;
	}
}
