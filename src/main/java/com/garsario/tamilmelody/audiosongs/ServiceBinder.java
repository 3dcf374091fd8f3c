package com.garsario.tamilmelody.audiosongs;

import android.os.Binder;

/**
 * Binder that hands the bound service back to its client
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
