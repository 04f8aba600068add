package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, weakly.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
