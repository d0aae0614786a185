/*
 * Wraps a TtSService in a Binder so that a client bound in the same process can call getService
 * and work with the service object directly.
 */
package com.valdatia.commons.tts;

import android.os.Binder;

/**
 * Binder for clients in the same process: hands out the service itself.
 */
public class LocalBinder extends Binder {

	private final TtSService service;

	public LocalBinder(TtSService service) {
		this.service = service;
	}

	public TtSService getService() {
		return service;
	}
}
