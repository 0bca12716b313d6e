/*
 * Wraps a service in a Binder through a weak reference; serviceRef.get() yields null once the
 * service has been collected.
 */
package com.bellaria.laguniaspilihan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so the binder does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
