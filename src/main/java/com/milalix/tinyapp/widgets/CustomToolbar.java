/*
 * Toolbar subclass with only the constructor that layout inflation calls, so it is created from
 * XML together with its attributes.
 */
package com.milalix.tinyapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

/**
 * The app's toolbar.
 */
public class CustomToolbar extends Toolbar {

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
