package com.ralbedor.glejo.doubletap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells what the app does and how to use it.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen is one TextView holding the about text, with no layout file.
        TextView text = new TextView(this);
        text.setText(R.string.about_text);
        setContentView(text);
    }
}
