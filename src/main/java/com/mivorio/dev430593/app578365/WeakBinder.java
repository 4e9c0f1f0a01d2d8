package com.mivorio.dev430593.app578365;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Generic binder for convenience.
 *
 * @param <S> The type of service.
 */
public final class WeakBinder<S> extends Binder {
    /**
     * Weak reference, so the binder does not keep the service alive; the service may be gone when
     * read.
     */
    WeakReference<S> reference;

    public WeakBinder(S service) {
        reference = new WeakReference<>(service);
    }


}
