package com.dalrelor.bdi;

import android.os.Binder;

/**
 * Provides access to services in the current process.
 */
public abstract class ServiceBinder<T> extends Binder {
    /**
     * ServiceManager casts a received binder to this type and calls this to obtain the service
     * instance.
     */
    abstract T getService();
}
