package com.milalix.tinyapp.activities;

import android.app.Activity;

/**
 * The register screen that the forum's register page opens.
 */
public class RegistActivity extends Activity {
}
