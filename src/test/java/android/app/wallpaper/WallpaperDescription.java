/*
 * Test scope only: Robolectric 4.18.1's wallpaper shadow names this API 36 class, which SDK 35
 * lacks, so loading WallpaperManager would fail without it. It offers the one member used.
 */
package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

public class WallpaperDescription {
	public SparseArray<Rect> getCropHints() {
		return new SparseArray<>();
	}
}
