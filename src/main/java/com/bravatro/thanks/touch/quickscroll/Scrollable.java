/*
 * Maps a child and group position to a scroll position and indicator text.
 */
package com.bravatro.thanks.touch.quickscroll;

public interface Scrollable {

    int getScrollPosition(int childPosition, int groupPosition);

    String getIndicatorForPosition(int childPosition, int groupPosition);
}
