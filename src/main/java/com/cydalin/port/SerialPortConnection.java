/*
 * Talks to a printer over a serial device file through the streams of an android.serialport
 * SerialPort, behind the PrinterPort calls. The constructor only records and logs the path and
 * baud rate; open builds the SerialPort and its streams, and write and read work only after that.
 * The SerialPort is static, so each open replaces the one that close on any instance will shut.
 */
package com.cydalin.port;

import android.serialport.SerialPort;
import android.util.Log;

import com.cydalin.PrinterConst.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortConnection implements PrinterPort {
	private String logTag = "COM";
	private String path = "";
	private int baudrate = 9600;
	/**
	 * Passed unchanged to the SerialPort constructor and never set to anything but 0 here.
	 */
	private int flags = 0;

	private static SerialPort serialPort = null;

	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	public SerialPortConnection(String portName, int nBaudrate) {
		if (portName.equals("")) {
			Log.e(this.logTag, "the serial path is null");
		}

		// The baud rate check only logs; an unlisted rate such as 14400 is still stored and used
		// by open.
		if ((nBaudrate == 2400) || (nBaudrate == 4800) || (nBaudrate == 9600) || (nBaudrate == 19200)
				|| (nBaudrate == 38400) || (nBaudrate == 57600) || (nBaudrate == 115200)) {

		} else {
			Log.e(this.logTag, String.format("the baudrate %d is not supported", nBaudrate));
		}
		this.path = portName;
		this.baudrate = nBaudrate;
	}

	@Override
	public int open() {
		try {
			// A port name of ttyS1 opens /dev/ttyS1; a name that already starts with /dev/ would
			// get the prefix twice.
			String devpath = "/dev/" + this.path;

			serialPort = new SerialPort(new File(devpath), this.baudrate, this.flags);
			this.outputStream = serialPort.getOutputStream();
			this.inputStream = serialPort.getInputStream();
		} catch (SecurityException e) {
			e.printStackTrace();
			// A SecurityException returns NOPERMISSION, kept apart from the PORTERROR for an I/O failure.
			return ErrorCode.NOPERMISSION;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(this.logTag, String.format("connect to %s:%d failed", this.path, this.baudrate));
			return ErrorCode.PORTERROR;
		}
		return ErrorCode.SUCCESS;
	}

	@Override
	public void close() {
		// Streams are closed before the port; an IOException from either stream skips the later
		// closes, including the port's.
		try {
			if (this.outputStream != null) {
				this.outputStream.close();
			}
			if (this.inputStream != null) {
				this.inputStream.close();
			}

			if (serialPort != null) {
				serialPort.Close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int write(byte[] pBuf) {
		if (this.outputStream != null) {
			try {
				// No flush here, unlike the Bluetooth port; returns the full length or WRITEERROR.
				this.outputStream.write(pBuf);
			} catch (IOException e) {
				e.printStackTrace();
				return ErrorCode.WRITEERROR;
			}
			return pBuf.length;
		}
		return ErrorCode.WRITEERROR;
	}

	@Override
	public int read(byte[] pBuf, int nCount, int nTimeOut) {
		if (pBuf.length < nCount) {
			Log.e(this.logTag, String.format("the Read buffer is Out of Bound[%d < %d]",
					pBuf.length, nCount));

			// The count is clamped to the buffer length; unlike the Bluetooth read, this method is
			// not synchronized.
			nCount = pBuf.length;
		}

		if (this.inputStream != null) {
			int nReadSize = 0;
			int nRet = nCount;
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis();
			boolean bReceived = false;
			try {
				do {
					if (nReadSize >= nRet)
						break;
					// past the timeout, keep reading only while data is still arriving
					if (end - start > nTimeOut) {
						if (!bReceived)
							break;
					}
					try {
						// Polls every 20 ms; once the timeout has passed, the first poll that
						// finds no data ends the read.
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Keeps the interrupt and stops reading, returning what has arrived.
						Thread.currentThread().interrupt();
						break;
					}
					int nReady = this.inputStream.available();
					// With 10 wanted, 7 already read and 5 available, only 3 are read, which fills
					// the count and ends the loop.
					if (nReady > nRet - nReadSize) {
						nReady = nRet - nReadSize;
					}
					if (nReady > 0) {
						nReadSize += this.inputStream.read(pBuf, nReadSize, nReady);
						bReceived = true;
					} else {
						bReceived = false;
					}
					end = System.currentTimeMillis();
				} while (true);
				return nReadSize;
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O error returns the partial count, which can be 0, rather than an error
				// code.
				return nReadSize;
			}
		}
		return 0;
	}
}
