/*
 * Provides two view helpers: a fade that animates a view's alpha and applies the requested
 * visibility only once the animation ends, and a bitmap builder that squeezes a drawable into a
 * two-pixel-high strip inset by a margin on each side of a canvas the size of the original. Both
 * are static and keep no state.
 */
package com.priredex.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;

public class AndroidUIUtils {
    public static void animateView(final View view, final int toVisibility, float toAlpha, int animDuration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            // Starting from zero alpha makes a show fade in, while a hide fades out from whatever
            // alpha the view has now.
            view.setAlpha(0);
        }
        // The view stays visible while the animation runs, even when hiding, so a fade-out can be
        // seen; the listener applies the final visibility, such as GONE, at the end.
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(animDuration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    @NonNull
    public static Drawable getDrawableWithMarginsAside(Activity activity, BitmapDrawable input, int margin) {
        // estimating size of the overall image with margins
        Bitmap originalBitmap = input.getBitmap();
        int height = originalBitmap.getHeight();
        int width = originalBitmap.getWidth();
        // The output keeps the original size, and only the strip drawn below touches its pixels,
        // so the margins on each side stay undrawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // creating an image in memory with a canvas
        Canvas canvas = new Canvas(bitmap);
        Paint objPaint = new Paint();
        objPaint.setColor(Color.TRANSPARENT);
        objPaint.setStyle(Paint.Style.FILL);
        // creating downscaled scrollbar
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width - 2 * margin, 2, true);
        BitmapDrawable scaledDrawable = new BitmapDrawable(activity.getResources(), scaledBitmap);
        // moving scrollbar on canvas
        canvas.drawBitmap(scaledDrawable.getBitmap(), margin, 0, null);
        // returning a drawable with invisible margins
        return new BitmapDrawable(activity.getResources(), bitmap);
    }
}
