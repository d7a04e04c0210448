package com.synerio.library.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces read from the app's assets, each loaded once and then kept.
 */
public class FontManager {
    private static FontManager mInstance;

    private final AssetManager mAssets;
    private final Map<String, Typeface> mFonts = new HashMap<>();

    private FontManager(AssetManager assets) {
        mAssets = assets;
    }

    public static void init(AssetManager assets) {
        mInstance = new FontManager(assets);
    }

    public static FontManager getInstance() {
        return mInstance;
    }

    /**
     * @param assetPath path inside assets, e.g. "fonts/MuseoSans-500.otf"
     */
    public synchronized Typeface getFont(String assetPath) {
        Typeface font = mFonts.get(assetPath);
        if (font == null) {
            font = Typeface.createFromAsset(mAssets, assetPath);
            mFonts.put(assetPath, font);
        }
        return font;
    }
}
