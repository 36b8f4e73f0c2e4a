// Stand-in for the Baidu map SDK (com.baidu.mapapi.SDKInitializer). The plain map of this stand-in
// needs no key, engine or download, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
