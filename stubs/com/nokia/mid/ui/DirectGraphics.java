/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the members the
 * game calls, drawn through MIDP 2.0: drawPixels in format 444 (4-4-4 RGB in a short) through
 * Graphics.drawRGB, and drawImage where FLIP_HORIZONTAL mirrors through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws 4-4-4 pixel arrays and mirrored images through MIDP Graphics.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;
    private int[] rgb = new int[0];

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Ignores manipulation, unlike Nokia's class, which flips or rotates the pixels.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_444_RGB || width <= 0 || height <= 0) {
            return;
        }
        if (rgb.length < width * height) {
            rgb = new int[width * height];
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                rgb[row * width + col] = alpha << 24 | ((p >> 8) & 0xF) * 0x110000
                        | ((p >> 4) & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Only FLIP_HORIZONTAL is honoured; Nokia's class also flips vertically and rotates.
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
