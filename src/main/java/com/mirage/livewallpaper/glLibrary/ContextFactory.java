/*
 * Creates OpenGL ES 2 contexts for the GLSurfaceView's GL thread and destroys them when it asks.
 */
package com.mirage.livewallpaper.glLibrary;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Makes and destroys OpenGL ES 2 contexts.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// Without the client version 2 attribute EGL makes an ES 1 context, on which ES 2 calls
		// fail.
		int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		// EGL_NO_CONTEXT means the new context shares objects with no other context.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
