/*
 * One generic binder class serves any service type. The reference is created once in the
 * constructor and never replaced, so a binder points only at the service that made it, or at
 * nothing.
 */
package com.mivorio.dev531981.app502656;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds its service
 * weakly, so a binder kept by a client does not keep a destroyed service alive; get() then
 * returns null, which is why every client checks the service it got.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
