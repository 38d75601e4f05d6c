/*
 * Global screen width and height in pixels, both 0 until assigned.
 */
package com.zalletor.rf.constat;

public class ScreenPixel {
  public static int SCREEN_WIDTH = 0;
  public static int SCREEN_HEIGHT = 0;

}
