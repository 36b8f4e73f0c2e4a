// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BitmapDescriptor): a marker image, kept as a
// resource id or a bitmap.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    Drawable getDrawable(Resources resources) {
        if (bitmap != null) {
            return new BitmapDrawable(resources, bitmap);
        }
        return resources.getDrawable(resourceId, null);
    }
}
