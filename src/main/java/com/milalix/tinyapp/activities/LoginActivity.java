package com.milalix.tinyapp.activities;

import android.app.Activity;

/**
 * The login screen that the forum's login page opens.
 */
public class LoginActivity extends Activity {
}
