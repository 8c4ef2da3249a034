/*
 * Immutable event carrying one integer scroll state, set at construction and exposed unchanged.
 */
package com.elberen.walle.events;

public class ThreadPagerScrollStateEvent {

    private final int scrollState;

    public ThreadPagerScrollStateEvent(int state) {
        scrollState = state;
    }

    public int getScrollState() {
        return scrollState;
    }
}
