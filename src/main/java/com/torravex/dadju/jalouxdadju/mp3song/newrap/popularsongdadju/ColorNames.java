/*
 * Reads the color_names string array on every call, either to look up a name by index or to pick a
 * random valid index into it.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.content.Context;

import java.util.Random;

/**
 * Colour names from the color_names string-array.
 */
public final class ColorNames {
    private ColorNames() {
    }

    public static String nameOf(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.color_names);
        // index must lie within the array, or an ArrayIndexOutOfBoundsException is thrown.
        return names[index];
    }

    public static int randomIndex(Context context) {
        return new Random().nextInt(context.getResources().getStringArray(R.array.color_names).length);
    }
}
