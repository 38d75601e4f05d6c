package com.zalletor.rf.cameras;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The host's Bitmap (Robolectric's legacy graphics) with copyPixelsFromBuffer for RGB_565 too, as
 * Android has it: the camera screen copies each decoded frame (RGB565, native little-endian order)
 * into its bitmap that way. Registered in robolectric.properties.
 */
@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
	@RealObject
	private Bitmap bitmap;

	@Implementation
	@Override
	protected void copyPixelsFromBuffer(Buffer src) {
		if (bitmap.getConfig() != Bitmap.Config.RGB_565 || !(src instanceof ByteBuffer)) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		ByteBuffer b = (ByteBuffer) src;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (b.remaining() < w * h * 2) {
			throw new RuntimeException("Buffer not large enough for pixels");
		}
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int v = (b.get() & 0xff) | (b.get() & 0xff) << 8;
			int r = v >> 11 & 0x1f, g = v >> 5 & 0x3f, bl = v & 0x1f;
			argb[i] = 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (bl << 3 | bl >> 2);
		}
		bitmap.setPixels(argb, 0, w, 0, 0, w, h);
	}
}
