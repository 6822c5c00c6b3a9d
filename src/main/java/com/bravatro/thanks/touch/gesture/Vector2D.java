/*
 * Holds a mutable pair of floats; set and add change it in place, while subtract returns a new
 * vector and leaves both inputs unchanged.
 */
package com.bravatro.thanks.touch.gesture;

/**
 * A point or a difference of two points on the screen.
 */
public class Vector2D {
    private float mX;
    private float mY;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    /**
     * Euclidean length, so (3, 4) gives 5.
     */
    public float getLength() {
        return (float) Math.sqrt(mX * mX + mY * mY);
    }

    public void set(float x, float y) {
        mX = x;
        mY = y;
    }

    public void add(Vector2D other) {
        mX += other.getX();
        mY += other.getY();
    }

    /**
     * lhs - rhs as a new vector.
     */
    public static Vector2D subtract(Vector2D lhs, Vector2D rhs) {
        return new Vector2D(lhs.getX() - rhs.getX(), lhs.getY() - rhs.getY());
    }
}
