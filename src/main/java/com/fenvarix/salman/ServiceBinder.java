/*
 * Wraps a service in a Binder so a local caller that binds can get the service object itself.
 */
package com.fenvarix.salman;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns; getService() gives a bound caller the service.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
