package com.cydalin.port;

public abstract interface PrinterPort {
	public abstract int open();

	public abstract void close();

	/**
	 * Returns bytes written, or a negative code on failure.
	 */
	public abstract int write(byte[] data);

	/**
	 * Returns bytes read, which may be fewer than count.
	 */
	public abstract int read(byte[] buffer, int count, int timeout);
}
