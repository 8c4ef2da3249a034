/*
 * Immutable event giving a page index to scroll to and whether the move should be animated; both
 * values are fixed at construction.
 */
package com.elberen.walle.events;

public class MainPagerScrollEvent {

    private final int pageToScrollTo;
    private final boolean smoothScroll;

    public MainPagerScrollEvent(int pageToScrollTo, boolean smoothScroll) {
        this.pageToScrollTo = pageToScrollTo;
        this.smoothScroll = smoothScroll;
    }

    /**
     * Returns the index exactly as given to the constructor; no range check is done here.
     */
    public int getPage() {
        return pageToScrollTo;
    }

    public boolean isSmoothScroll() {
        return smoothScroll;
    }
}
