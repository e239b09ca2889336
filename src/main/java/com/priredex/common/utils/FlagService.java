/*
 * Supplies circular country-flag drawables from the app's assets, cached per country code. getFlag
 * asks a Guava LoadingCache whose loader finds the flag bitmap by upper-cased code, falls back to
 * a generic image when that asset cannot be opened, crops it and wraps it in a circular rounded
 * drawable. The cache is built with no size limit or expiry, so a drawable once built for a code
 * is kept and the same instance is handed to every later caller.
 */
package com.priredex.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.priredex.App;

import de.blinkt.openvpn.logging.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class FlagService {
    private static LoadingCache<String, Drawable> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, Drawable>() {
        @Override
        public Drawable load(String countryCode) throws Exception {

            Bitmap imageByCode = findImageByCode(countryCode);
            // Keeps the 32 by 32 square whose top-left corner is at (8, 8), so each flag asset
            // must be at least 40 pixels on each side.
            imageByCode = Bitmap.createBitmap(imageByCode, 8, 8, 32, 32);

            Resources res = App.getContext().getResources();
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(res, imageByCode);
            roundedBitmapDrawable.setCircular(true);
            return roundedBitmapDrawable;
        }
    });

    /**
     * Returns null when the loader fails with a checked exception; Guava does not cache a failed
     * load, so the next call for that code tries again.
     */
    public static Drawable getFlag(String countryCode) {
        Drawable drawable = null;
        try {
            drawable = cache.get(countryCode);
        } catch (ExecutionException exception) {
            LogUtil.logException(exception);
        }
        return drawable;
    }

    /**
     * The fallback to the unknown flag is taken only when opening the coded asset throws
     * IOException; a file that opens but does not decode returns null, and so does a failure of
     * both assets.
     */
    private static Bitmap findImageByCode(String code) {
        Bitmap bmp = null;
        try {
            String codeUppercase = code.toUpperCase();
            // Asset names are upper case, e.g. "de" loads "flags/DE.png".
            bmp = loadBitmapFromAssets("flags/" + codeUppercase + ".png");
        } catch (IOException e) {
            LogUtil.logException(e);
            try {
                bmp = loadBitmapFromAssets("flags/unknown.png");
            } catch (IOException exception) {
                LogUtil.logException(exception);
            }
        }
        return bmp;
    }

    /**
     * The stream is closed on every path, and a failure on close is only logged, so it never
     * replaces the decoded bitmap or the open error.
     */
    private static Bitmap loadBitmapFromAssets(String path) throws IOException {
        InputStream ims = null;
        try {
            ims = App.getContext().getAssets().open(path);
            return BitmapFactory.decodeStream(ims);
        } finally {
            if (ims != null) {
                try {
                    ims.close();
                } catch (Exception e) {
                    LogUtil.logException("problem closing stream:" + path, e);
                }
            }
        }
    }
}
