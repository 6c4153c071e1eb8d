// Stand-in for AChartEngine (not served by any registry here): only what the history charts call.
package org.achartengine.model;

/**
 * A position on the screen, in pixels.
 */
public class Point {
    private final float mX;
    private final float mY;

    public Point(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
