/*
 * Binds a service to clients while letting the service be garbage collected.
 */
package com.telretra.wahiliaudiobible;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so a client that keeps the binder
 * does not keep a destroyed service alive.
 */
public class CacheBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service) {
        // Clients must check get() for null, since it returns null once the service has been
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
