/*
 * Hands each GLSurfaceView renderer callback, run on the GL thread, straight to the UnityPlayer;
 * the GL10 and EGLConfig arguments go unused.
 */
package com.mirage.livewallpaper.glLibrary;

import android.opengl.GLSurfaceView;

import com.unity3d.player.UnityPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that lets the Unity player draw the scene on the GL thread.
 */
public class GLES20Unity implements GLSurfaceView.Renderer {
	private final UnityPlayer player;
	/**
	 * Passed unchanged to the player each time a surface is created; the service's renderer is
	 * expected to log mode 2.
	 */
	private final int glesMode;

	public GLES20Unity(UnityPlayer player, int glesMode) {
		this.player = player;
		this.glesMode = glesMode;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		player.onSurfaceCreated(glesMode);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		player.onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		player.onDrawFrame();
	}
}
