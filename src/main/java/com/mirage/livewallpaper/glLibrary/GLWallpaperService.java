package com.mirage.livewallpaper.glLibrary;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with OpenGL ES through a GLSurfaceView bound to the
 * engine's own surface.
 */
public abstract class GLWallpaperService extends WallpaperService {
	/**
	 * Engine that hands its surface, visibility and end on to a GLSurfaceView and its GL thread.
	 */
	public class GLEngine extends Engine {
		private final WallpaperGLSurfaceView glSurfaceView;

		public GLEngine(GLWallpaperService service) {
			glSurfaceView = new WallpaperGLSurfaceView(service);
		}

		/**
		 * GLSurfaceView on the engine's surface holder: it registers itself there as a callback,
		 * so it gets the surface's creation, changes and end.
		 */
		class WallpaperGLSurfaceView extends GLSurfaceView {
			WallpaperGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touches reach onTouchEvent only once enabled.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible) {
				glSurfaceView.onResume();
			} else {
				glSurfaceView.onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glSurfaceView.onDestroy();
		}

		public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
			glSurfaceView.setEGLContextFactory(factory);
		}

		public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
			glSurfaceView.setEGLConfigChooser(configChooser);
		}

		public void setRenderer(GLSurfaceView.Renderer renderer) {
			glSurfaceView.setRenderer(renderer);
		}

		public void setRenderMode(int renderMode) {
			glSurfaceView.setRenderMode(renderMode);
		}
	}
}
