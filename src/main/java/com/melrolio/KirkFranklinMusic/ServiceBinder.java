package com.melrolio.KirkFranklinMusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak, so a leaked connection does not keep the service. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }

}
