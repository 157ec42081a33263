/*
 * Shows a message as a short toast on the given context.
 */
package com.milalix.tinyapp.widgets;

import android.content.Context;
import android.widget.Toast;

public class AlertMessage {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
