/*
 * An empty class with no fields, methods or behaviour of its own.
 */
package com.elberen.walle.camera;

public class StickerMetaData {
}
