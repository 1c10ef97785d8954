/*
 * Picks the EGL config for an OpenGL ES 2 surface in two passes. EGL first returns every config
 * that meets the requested sizes as minimums. That list is then scanned for the first config whose
 * red, green, blue and alpha sizes equal the request exactly, with attrib reading one size per
 * call.
 */
package com.mirage.livewallpaper.glLibrary;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config with exactly the given colour sizes and at least the given depth
 * and stencil sizes.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
	/**
	 * Value of the OpenGL ES 2 bit for EGL_RENDERABLE_TYPE, which EGL10 does not define.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private final int red, green, blue, alpha, depth, stencil;

	public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.depth = depth;
		this.stencil = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// EGL gives the configs with at least these sizes; the colour sizes must match exactly.
		int[] attribList = {
				EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
				EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		// The first call passes no array and only fills numConfigs with the count, so the second
		// call can size its array to take every match.
		int[] numConfigs = new int[1];
		egl.eglChooseConfig(display, attribList, null, 0, numConfigs);
		EGLConfig[] configs = new EGLConfig[numConfigs[0]];
		egl.eglChooseConfig(display, attribList, configs, configs.length, numConfigs);

		for (EGLConfig config : configs) {
			// The first exact colour match in EGL's order is taken; depth and stencil are left as
			// EGL's minimum filter passed them.
			if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
				return config;
			}
		}
		// Also reached when EGL reports zero matches, since the loop then has nothing to scan.
		throw new IllegalArgumentException("No EGL config matches");
	}

	private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		// A failed query gives 0, so such a config passes a colour check only where the requested
		// size is 0.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
