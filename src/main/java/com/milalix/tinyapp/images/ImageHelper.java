/*
 * Starts a Picasso load for a URL and adds a placeholder only when one is given. The caller still
 * picks the target, for example with into(ImageView), and nothing is fetched before that.
 */
package com.milalix.tinyapp.images;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageHelper {

    /**
     * @param placeholder drawable shown while loading; 0 means none
     */
    public static RequestCreator loadImage(Context context, String url, int placeholder) {
        RequestCreator creator = Picasso.with(context).load(url);
        if (placeholder != 0) {
            creator.placeholder(placeholder);
        }
        return creator;
    }
}
