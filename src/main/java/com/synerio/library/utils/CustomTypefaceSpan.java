package com.synerio.library.utils;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in a typeface from the assets, through FontManager.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final String mFontAssetPath;

    public CustomTypefaceSpan(String fontAssetPath) {
        mFontAssetPath = fontAssetPath;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(FontManager.getInstance().getFont(mFontAssetPath));
    }
}
