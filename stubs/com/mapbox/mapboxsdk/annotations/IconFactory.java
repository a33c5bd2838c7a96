// Stand-in for the Mapbox Android SDK: makes marker images from bitmaps and drawable resources.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IconFactory {
    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    /** A factory reading resources through the given context (a new one each call). */
    public static IconFactory getInstance(Context context) {
        // Unlike the Mapbox SDK, which keeps one shared factory for the application, this stub
        // builds a new factory on every call.
        return new IconFactory(context);
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }

    /** Decodes a bitmap drawable resource; throws if the resource is not a decodable bitmap. */
    public Icon fromResource(int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Resource is not a bitmap: " + drawableId);
        }
        return new Icon(bitmap);
    }
}
