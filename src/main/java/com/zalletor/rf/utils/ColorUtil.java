/*
 * Converts between 0-255 RGB and HSL on a 0-240 scale. rgb2Hsl uses integer arithmetic with
 * half-divisor rounding terms. hsl2Rgb works in float and calls HueToRGB once per channel. Both
 * treat equal channels as grey, with hue UNDEFINED.
 */
package com.zalletor.rf.utils;

/**
 * 色彩转化工具类
 *
 */
public class ColorUtil {
	// 0, 239, or 240?
	private static int HSLMAX = 240;

	// 0 245 or 255 ?
	private static int RGBMAX = 255;

	/**
	 * Hue reported for greys: 240*2/3 = 160.
	 */
	private static int UNDEFINED = (HSLMAX * 2 / 3);
	

	public static float[] rgb2Hsl(int Rc, int Gc, int Bc) {
		float h = 0, s = 0, l = 0; //range of h, s, l is 0-240
		int cMax, cMin;
		int rd, gd, bd;

		/*
		 * round luminance to nearest integer
		 */
		cMax = Math.max(Math.max(Rc, Gc), Bc);
		cMin = Math.min(Math.min(Rc, Gc), Bc);
		// Rounded lightness. For pure red (255,0,0) this is (255*240 + 255) / 510 = 120, and that
		// colour goes on to saturation 240 and hue 0.
		l = (((cMax + cMin) * HSLMAX) + RGBMAX) / (2 * RGBMAX);

		if (cMax == cMin) {
			/* r = g = b
			 * achromatic case: saturation is 0, hue is undefined
			 */
			s = 0;
			h = UNDEFINED;
		} else {
			/* chromatic case */
			/* saturation */
			if (l <= (HSLMAX / 2))
				s = (((cMax - cMin) * HSLMAX) + ((cMax + cMin) / 2)) / (cMax + cMin);
			else
				s = (((cMax - cMin) * HSLMAX) + ((2 * RGBMAX - cMax - cMin) / 2)) / (2 * RGBMAX - cMax - cMin);

			/* hue */
			rd = (((cMax - Rc) * (HSLMAX / 6)) + ((cMax - cMin) / 2)) / (cMax - cMin);
			gd = (((cMax - Gc) * (HSLMAX / 6)) + ((cMax - cMin) / 2)) / (cMax - cMin);
			bd = (((cMax - Bc) * (HSLMAX / 6)) + ((cMax - cMin) / 2)) / (cMax - cMin);
			// rd, gd and bd are each channel's distance from the maximum, scaled to 40 units and
			// rounded. The largest channel picks base hue 0, 80 or 160, and the result is wrapped
			// back into 0..240.
			if (Rc == cMax)
				h = bd - gd;
			else if (Gc == cMax)
				h = (HSLMAX / 3) + rd - bd;
			else
				/* B == cMax */
				h = (2 * HSLMAX / 3) + gd - rd;

			if (h < 0)
				h += HSLMAX;
			if (h > HSLMAX)
				h -= HSLMAX;
		}

		float[] value = new float[3];
		value[0] = h;
		value[1] = s;
		value[2] = l;
		
		return value;
	}
	
	public static float[] hsl2Rgb(float h, float sl, float l) {
		float r, g, b;
		float tmp1, tmp2;
		float mr, mg, mb;

		// Zero saturation gives grey: each channel is 255*l/240, unrounded, so l = 120 gives
		// 127.5.
		if (0 == sl) {
			/* achromatic case */
			r = RGBMAX * l / HSLMAX;
			g = r;
			b = r;
			if (h != UNDEFINED) {
			}
		} else {
			/* chromatic case */
			if (l <= (HSLMAX / 2)) {
				tmp1 = ((HSLMAX + sl) * l + (HSLMAX / 2)) / HSLMAX;
			} else {
				tmp1 = l + sl - (l * sl + (HSLMAX / 2)) / HSLMAX;
			}
			// tmp1 and tmp2 bound the channel range. Red, green and blue sample HueToRGB at hue
			// +80, hue, and hue -80.
			tmp2 = 2 * l - tmp1;
			mr = h + HSLMAX / 3;
			mg = h;
			mb = h - HSLMAX / 3;
			r = (HueToRGB(tmp2, tmp1, mr) * (RGBMAX) + HSLMAX / 2) / HSLMAX;
			g = (HueToRGB(tmp2, tmp1, mg) * (RGBMAX) + HSLMAX / 2) / HSLMAX;
			b = (HueToRGB(tmp2, tmp1, mb) * (RGBMAX) + HSLMAX / 2) / HSLMAX;
		}

		float[] value = new float[3];
		value[0] = r;
		value[1] = g;
		value[2] = b;
		
		return value;
	}

	private static float HueToRGB(float n1, float n2, float hue) {
		float value;
		if (hue < 0)
			hue += HSLMAX;
		if (hue > HSLMAX)
			hue -= HSLMAX;

		// Piecewise profile over the wrapped hue: it rises from n1 to n2 below 40, holds n2 up to
		// 120, falls back to n1 up to 160, and is n1 beyond that.
		if (hue < (HSLMAX / 6)) {
			value = n1 + (((n2 - n1) * hue + (HSLMAX / 12)) / (HSLMAX / 6));
		} else {
			if (hue < (HSLMAX / 2)) {
				value = n2;
			} else {
				if (hue < (HSLMAX * 2 / 3)) {
					value = n1 + (((n2 - n1) * ((HSLMAX * 2 / 3) - hue) + (HSLMAX / 12)) / (HSLMAX / 6));
				} else
					value = n1;
			}
		}
		return (value);
	}
	
}
