// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.LogoPosition): where the map logo goes (the
// SDK spells it this way). The plain map draws no logo.
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionleftTop
}
