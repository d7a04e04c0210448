package com.synerio.library.utils;

import java.util.Map;

/**
 * Typed reads from the maps made of server answers. A missing or null value gives 0, or null for
 * strings; numbers may arrive as numbers or as numeric text.
 */
public class MapUtils {

    public static int getInt(String key, Map map) {
        return (int) getDouble(key, map);
    }

    public static double getDouble(String key, Map map) {
        Object value = map.get(key);
        return JSONUtils.isNull(value) ? 0 : Double.valueOf(value.toString());
    }

    public static String getString(String key, Map map) {
        Object value = map.get(key);
        return JSONUtils.isNull(value) ? null : value.toString();
    }
}
