/*
 * Local binder: a client bound in the same process casts the IBinder it receives to this class and
 * calls getService.
 */
package com.syridor.radiomp3;

import android.os.Binder;

/**
 * The Binder that a bound client receives; getService() gives it the service itself.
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
