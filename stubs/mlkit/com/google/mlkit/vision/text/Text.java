/*
 * Stand-in for ML Kit's recognition result (see the README): the text that was read.
 */
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) { this.text = text; }

    public String getText() { return text; }
}
