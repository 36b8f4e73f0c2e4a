// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Overlay): something BaiduMap draws.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;

public abstract class Overlay {
    BaiduMap map;
    boolean visible = true;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    void changed() {
        if (map != null) {
            map.redraw();
        }
    }

    abstract void draw(Canvas canvas, Projection projection, Resources resources);
}
