/*
 * Declares an empty public class with no fields or methods.
 */
package com.elberen.walle.widgets;

public class TrumpitScalableVideoView {
}
