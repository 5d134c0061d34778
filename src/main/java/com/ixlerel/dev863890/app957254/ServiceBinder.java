/*
 * Holds the service through a weak reference so the binder does not keep it alive; get() returns
 * null once the service is collected.
 */
package com.ixlerel.dev863890.app957254;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; a client takes the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
