// Stand-in for MPAndroidChart's Description (the library is not served here): keeps the text and enabled flag given to it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
