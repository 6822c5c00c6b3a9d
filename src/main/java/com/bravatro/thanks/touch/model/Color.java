/*
 * A plain holder for one colour value, set once in the constructor.
 */
package com.bravatro.thanks.touch.model;

/**
 * One colour card of the camera screen, as an ARGB int.
 */
public class Color {
    private int mColor;

    public Color(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
