/*
 * Connects to a printer over a Bluetooth RFCOMM socket and exposes the socket's streams through
 * the PrinterPort open, close, write and read calls. The adapter sits in a static field, so every
 * instance shares the one fetched by the latest constructor. Both the constructor and open ask the
 * user to turn Bluetooth on when it is off, then spin for up to 5 seconds waiting for it. write
 * and read do nothing useful until open succeeds, because only open sets the streams they check.
 */
package com.cydalin.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cydalin.PrinterConst.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPort implements PrinterPort {
	private String logTag = "Bluetooth";
	private String address = "";

	private static BluetoothAdapter adapter = null;
	private BluetoothSocket socket = null;
	
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private Context context = null;
	
	public BluetoothPort(Context con, String addr){
		// An empty address is only logged; it is still stored, and open later rejects it with
		// INVALIDPARAM.
		if (addr.equals("")) {
			Log.e(logTag, "Address is null");
		}
		
		this.address = addr;
		this.context = con;
		adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null) {
			if (!adapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				
				if (this.context != null) {
					this.context.startActivity(enableIntent);
					// Busy-waits without sleeping, polling the adapter until it reports enabled or
					// 5000 ms pass; the constructor carries on either way.
					long waitStart = System.currentTimeMillis();
					long now = System.currentTimeMillis();
					while (now - waitStart < 5000) {
						if (adapter.isEnabled()) {
							break;
						}
						now = System.currentTimeMillis();
					}
				}
			}
		}
	}
	/**
	open port
	**/
	@Override
	public int open() {
		if (adapter == null) {
			Log.e(this.logTag, "BluetoothAdapter is null");
			return ErrorCode.PORTERROR;
		}
		
		if (!adapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			if (this.context == null) {
				Log.e(logTag, "context is null");
				return ErrorCode.PORTERROR;
			}
			
			this.context.startActivity(enableIntent);
			long waitStart = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			while (now - waitStart < 5000) {
				if (adapter.isEnabled()) {
					break;
				}
				now = System.currentTimeMillis();
			}
			// Unlike the constructor, open gives up with PORTERROR if the adapter is still off
			// after the wait.
			if (!adapter.isEnabled()) {
				Log.e(this.logTag, "BluetoothAdapter is disable");
				return ErrorCode.PORTERROR;
			}
		}
		
		UUID uuidText = UUID.fromString("C9DF9CF9-CBBE-E473-B58A-F8C4C3C8B272");
		
		// Returns INVALIDPARAM for a malformed address, PORTERROR for adapter, context or connect
		// failures, SUCCESS on success.
		if (!BluetoothAdapter.checkBluetoothAddress(this.address)) {
			Log.e(this.logTag, String.format("%s is not a BluetoothAddress", this.address));
			return ErrorCode.INVALIDPARAM;
		}
		// Discovery is cancelled before connecting, and the address is checked first, so a bad
		// address returns INVALIDPARAM before any connect attempt.
		if(adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		BluetoothDevice device = adapter.getRemoteDevice(this.address);
		
		try {
			Class<?> clazz = device.getClass();
			Method m = clazz.getMethod("createRfcommSocket", int.class);
			// The socket comes from the device's createRfcommSocket method looked up at runtime,
			// on channel 1, and belongs to this port instance.
			socket = (BluetoothSocket) m.invoke(device, 1);
			// connect blocks until the link is made or fails, and the streams are fetched only
			// after it succeeds.
			this.socket.connect();
			this.outputStream = this.socket.getOutputStream();
			this.inputStream = this.socket.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(this.logTag, String.format("connect to %s failed", this.address));
			// Closes the half-made socket after a failed attempt; a later open builds a new socket
			// rather than reusing it.
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return ErrorCode.PORTERROR;
		}
		return ErrorCode.SUCCESS;
	}
	
	@Override
	public void close() {
		try {
			if (this.outputStream != null) {
				this.outputStream.close();
			}
			
			if (this.inputStream != null) {
				this.inputStream.close();
			}
			
			if (this.socket != null) {
				this.socket.close();
			}
			// Streams are closed before the socket, and an IOException from any close skips the
			// remaining ones; the 100 ms pause runs only if all closes succeed.
			Thread.sleep(100L);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int write(byte[] pBuf) {
		if (this.outputStream != null) {
			try {
				this.outputStream.write(pBuf);
				this.outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return ErrorCode.WRITEERROR;
			}
			// Returns the full length on success, since write and flush either finish or throw;
			// WRITEERROR means no stream or an I/O error.
			return pBuf.length;
		}
		return ErrorCode.WRITEERROR;
	}

	@Override
	public synchronized int read(byte[] pBuf, int nCount, int nTimeOut) {
		if (pBuf.length < nCount) {
			Log.e(this.logTag, String.format("the Read buffer is Out of Bound[%d < %d]",
					pBuf.length, nCount));
			
			// An oversized count is clamped to the buffer length, so a 4-byte buffer with nCount
			// 10 reads at most 4 bytes.
			nCount = pBuf.length;
		}
		
		if (this.inputStream != null) {
			int nReadSize = 0;
			int nRet = nCount;
			long start = System.currentTimeMillis();
			long end = System.currentTimeMillis();
			boolean bReceived = false;
			try {
				do{
					if (nReadSize >= nRet) {
						break;
					}
					// past the timeout, keep reading only while data is still arriving
					if (end - start > nTimeOut) {
						if (!bReceived) {
							break;
						}
					}
					try {
						// Polls every 20 ms, so a 100 ms timeout allows about five polls before an
						// idle line ends the read.
						Thread.sleep(20L);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Keeps the interrupt and stops reading, returning what has arrived.
						Thread.currentThread().interrupt();
						break;
					}
					int nReady = this.inputStream.available();
					// Caps each read at the bytes still wanted: with 8 wanted, 5 already read and
					// 6 available, only 3 are read and the loop then ends.
					if (nReady > nRet - nReadSize) {
						nReady = nRet - nReadSize;
					}
					if (nReady > 0) {
						nReadSize += this.inputStream.read(pBuf, nReadSize, nReady);
						
						bReceived = true;
					} else {
						// A poll with no data clears the flag, so once past the timeout the next
						// empty poll ends the read.
						bReceived = false;
					}
					end = System.currentTimeMillis();
				} while (true);
				
				return nReadSize;
			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O error the count read so far is returned, not an error code, and the
				// bytes already in pBuf stay there.
				return nReadSize;
			}
		}
		return 0;
	}
}
