/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only what the game calls.
 * DirectGraphics draws with ARGB colours on a Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the polygon of nPoints points with argbColor, blended over what is already drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
