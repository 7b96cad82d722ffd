/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
 * DirectUtils hands out a DirectGraphics that does its work through MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE, left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                }
                int w = right - left + 1;
                int[] row = new int[w];
                // Each row is filled between its edge crossings (even-odd), at pixel centres;
                // corners are inclusive, as for the game's rectangles.
                for (int y = top; y <= bottom; y++) {
                    for (int x = 0; x < w; x++) {
                        row[x] = inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + x, y) ? argbColor : 0;
                    }
                    g.drawRGB(row, 0, w, left, y, w, 1, true);
                }
            }
        };
    }

    static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        boolean on = false, in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int x1 = xs[xo + i], y1 = ys[yo + i], x2 = xs[xo + j], y2 = ys[yo + j];
            long cross = (long) (x2 - x1) * (py - y1) - (long) (y2 - y1) * (px - x1);
            if (cross == 0 && px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2)) {
                on = true;
            }
            if ((y1 > py) != (y2 > py) && px < x1 + (double) (x2 - x1) * (py - y1) / (y2 - y1)) {
                in = !in;
            }
        }
        return on || in;
    }
}
