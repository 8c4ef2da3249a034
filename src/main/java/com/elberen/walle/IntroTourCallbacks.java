/*
 * Lets intro fragments ask their host activity to advance the tour.
 */
package com.elberen.walle;

public interface IntroTourCallbacks {

    public void nextStep();

}
