package com.calrirex.old_telephone_ringtones;

import android.os.Binder;

/**
 * Hands a caller that binds to a local service the service itself.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Callers share this very object and its state.
	 */
	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
