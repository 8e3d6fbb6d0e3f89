/*
 * Common contract for printer links: open, close, byte writes and timed reads.
 */
package com.cydalin.port;

public interface PrinterPort {
	int open();

	void close();

	int write(byte[] data);

	int read(byte[] buffer, int count, int timeout);
}
