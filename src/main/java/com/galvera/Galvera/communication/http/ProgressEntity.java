/*
 * Wraps an HTTP entity so that writing it out also reports progress. writeTo gives the wrapped
 * entity a stream that passes each write straight to the real output and then calls
 * onBytesTransferred with the cumulative total. The counter belongs to one writeTo call, so
 * writing the entity again starts counting from zero.
 */
package com.galvera.Galvera.communication.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Reports the running count of the bytes written to the callback.
 */
public final class ProgressEntity extends HttpEntityWrapper {
	private final ProgressCallback callback;

	public ProgressEntity(final HttpEntity entity, final ProgressCallback callback) {
		super(entity);
		this.callback = callback;
	}

	@Override
	public final void writeTo(final OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long transferred = 0;

			@Override
			public void write(final byte[] b, final int off, final int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				callback.onBytesTransferred(transferred);
			}

			@Override
			public void write(final int b) throws IOException {
				out.write(b);
				callback.onBytesTransferred(++transferred);
			}
		});
	}
}
