package com.milalix.tinyapp.fragments;

import android.app.Fragment;

/**
 * The app's fragments; a screen asks its fragment first on back and when it is shown again.
 */
public class BaseFragment extends Fragment {

    /**
     * @return true when the fragment handled the back key
     */
    public boolean handleBackKeyDown() {
        // By default the screen handles back; subclasses override both methods to take part.
        return false;
    }

    /**
     * @return true when the fragment still needs a reload
     */
    public boolean needReloadWhenRender() {
        return false;
    }
}
