/*
 * Stand-in for ML Kit's InputImage, whose recognizer is a native library built only for Android
 * and cannot load on this JVM (see the README). It holds the bitmap handed to the recognizer.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** Only the unrotated case is called; the rotation is kept out of the recognition. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

    public Bitmap getBitmap() { return bitmap; }
}
