/*
 * Static helpers that mostly either construct a platform object from its arguments or write one
 * field on a caller-supplied options or layout object; two take no arguments and do nothing. None
 * keeps state between calls.
 */
package com.google.android.gms.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static AudioFocusRequest.Builder m(int audioFocusGain) {
        return new AudioFocusRequest.Builder(audioFocusGain);
    }

    /**
     * Delegate-last loading resolves classes from dexPath before asking parent.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m() {
    }

    /**
     * Overwrites whatever value is already held on options.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    /**
     * Decoding with these options consults this color space.
     */
    public static void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    public static void m(WindowManager.LayoutParams layoutParams, int layoutInDisplayCutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    /**
     * Same empty body as m().
     */
    public static void m$1() {
    }

    public static void m$1(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }
}
