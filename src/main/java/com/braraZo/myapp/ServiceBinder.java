package com.braraZo.myapp;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a service returns from onBind, so that a client in this process can call the
 * service directly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }
    /**
     * The service object only reaches callers in this process; a client in another process gets no
     * local object.
     */
    public T getService() {
        return service;
    }
}
