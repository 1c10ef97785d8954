/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It logs each call under the
 * tag "UnityPlayer" (a message as "Main Camera.SetWindSpeed(3)"), so that a run sees what the
 * wallpaper told the scene, and draws a plain clear colour instead of the scene.
 */
package com.unity3d.player;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class UnityPlayer {
	static final String TAG = "UnityPlayer";
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context) {
		Log.i(TAG, "created");
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "touch " + event.getActionMasked());
		return true;
	}

	public void onSurfaceCreated(int glesMode) {
		Log.i(TAG, "surface created, GLES mode " + glesMode);
	}

	public void onSurfaceChanged(int width, int height) {
		Log.i(TAG, "surface " + width + "x" + height);
	}

	public void onDrawFrame() {
		GLES20.glClearColor(0.2f, 0.4f, 0.8f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
