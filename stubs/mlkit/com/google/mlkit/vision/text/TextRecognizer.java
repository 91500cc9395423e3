/*
 * Stand-in for ML Kit's text recognizer (see the README): TextRecognition.getClient gives one that
 * reads the image with Debian's tesseract.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {
    Task<Text> process(InputImage image);

    void close();
}
