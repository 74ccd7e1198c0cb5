/*
 * Wraps a local service in a binder, so a client in the same process can reach the service object
 * itself.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // The reference is weak, so a client's service.get() may give null once the service object
        // has been collected.
        this.service = new WeakReference<>(service);
    }
}
