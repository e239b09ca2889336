/*
 * A Drawable that forwards drawing, alpha, color filter and opacity to a wrapped
 * RoundedBitmapDrawable.
 */
package com.priredex.common.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;

class ShadowImage extends Drawable {
    private RoundedBitmapDrawable parent;

    /**
     * Bounds set on this wrapper are not passed on, so the wrapped drawable draws with its own
     * bounds.
     */
    public ShadowImage(RoundedBitmapDrawable roundedBitmapDrawable) {
        parent = roundedBitmapDrawable;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        parent.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        parent.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        parent.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return parent.getOpacity();
    }
}
