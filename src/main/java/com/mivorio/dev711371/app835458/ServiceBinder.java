/*
 * Binder for local services that holds its service only weakly; get() yields null once it is
 * collected.
 */
package com.mivorio.dev711371.app835458;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's local services: screens take the service from serviceReference. */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
