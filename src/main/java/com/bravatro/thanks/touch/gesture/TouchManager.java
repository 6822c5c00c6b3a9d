/*
 * Keeps a compact array of the pointers pressed right now, refreshed by update on every
 * MotionEvent, which gesture code then reads through moveDelta, getVector and getPreviousVector.
 * Slots fill from 0 in the event's pointer order, and unused slots are null, which is what
 * getPressCount counts on. update must run before any reading for the same event.
 */
package com.bravatro.thanks.touch.gesture;

import android.view.MotionEvent;

/**
 * Tracks up to a fixed number of pressed pointers, in the event's pointer order, with where each
 * was at the previous event. Only a move has a previous position of its own; when a pointer goes
 * down or up the others start again from where they are, so nothing jumps.
 */
public class TouchManager {
    private final int mMaxNumberOfTouchPoints;
    /**
     * Slot i holds the position of the i-th pointer still pressed; every slot past the pressed
     * count is null.
     */
    private final Vector2D[] mPoints;
    private final Vector2D[] mPreviousPoints;

    public TouchManager(int maxNumberOfTouchPoints) {
        mMaxNumberOfTouchPoints = maxNumberOfTouchPoints;
        mPoints = new Vector2D[maxNumberOfTouchPoints];
        mPreviousPoints = new Vector2D[maxNumberOfTouchPoints];
    }

    public int getPressCount() {
        int count = 0;
        for (Vector2D point : mPoints) {
            if (point != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * How far pointer index moved since the previous event; zero when it is not pressed.
     */
    public Vector2D moveDelta(int index) {
        if (mPoints[index] == null) {
            return new Vector2D();
        }
        // For example, a move from (10, 20) to (13, 24) gives (3, 4), length 5; after a down or up
        // event the previous point is the current one, so the delta is zero.
        return Vector2D.subtract(mPoints[index], mPreviousPoints[index]);
    }

    /**
     * From pointer fromIndex to pointer toIndex, now.
     */
    public Vector2D getVector(int fromIndex, int toIndex) {
        return Vector2D.subtract(mPoints[toIndex], mPoints[fromIndex]);
    }

    /**
     * From pointer fromIndex to pointer toIndex, at the previous event.
     */
    public Vector2D getPreviousVector(int fromIndex, int toIndex) {
        return Vector2D.subtract(mPreviousPoints[toIndex], mPreviousPoints[fromIndex]);
    }

    public void update(MotionEvent event) {
        int action = event.getActionMasked();
        // index counts the slots filled so far; it falls behind i when a pointer is skipped, which
        // shifts the following pointers down one slot.
        int index = 0;
        for (int i = 0; i < event.getPointerCount() && index < mMaxNumberOfTouchPoints; i++) {
            // The pointer that goes up with this event, or every pointer on cancel, is no longer
            // pressed.
            if (action == MotionEvent.ACTION_CANCEL
                    || ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == event.getActionIndex())) {
                continue;
            }
            Vector2D point = new Vector2D(event.getX(i), event.getY(i));
            // Slots shift when a pointer goes down or up, so the old slot value may then belong to
            // a different pointer; that is why it is reused only on a move.
            mPreviousPoints[index] = (action == MotionEvent.ACTION_MOVE && mPoints[index] != null) ? mPoints[index] : point;
            mPoints[index] = point;
            index++;
        }
        // Clears every slot past the pressed pointers, so a lifted pointer or a cancel leaves
        // nulls; pointers beyond the maximum are never stored.
        for (; index < mMaxNumberOfTouchPoints; index++) {
            mPoints[index] = null;
            mPreviousPoints[index] = null;
        }
    }
}
