package android.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort 
{
	private FileDescriptor fileDescriptor;
	private FileInputStream fileInputStream;
	private FileOutputStream fileOutputStream;

	/**
	 * Opens the device through the native layer and wraps the returned descriptor in one input and
	 * one output stream that share it; any failure, checked or not, escapes the constructor
	 * unwrapped.
	 */
	public SerialPort(File aDevice, int aBaudrate, int aFlags) throws SecurityException, IOException
	{
		try
		{
			// Check access permission
			if (!aDevice.canRead() || !aDevice.canWrite()) 
			{
				Process su = null;
				try {
					// Missing read/write permission, giving the file to this app's user alone
					su = Runtime.getRuntime().exec("/system/bin/su");
					String cmd = "chown " + android.os.Process.myUid() + " " + aDevice.getAbsolutePath() + "\n"
							+ "chmod 600 " + aDevice.getAbsolutePath() + "\n" + "exit\n";
					su.getOutputStream().write(cmd.getBytes());
					// Success needs a zero exit from su and both permissions afterwards; a chown and chmod
					// that run but leave the node unreadable still fail.
					if ((su.waitFor() != 0) || !aDevice.canRead()
					|| !aDevice.canWrite()) 
					{
						throw new SecurityException();
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					// Every failure on this path, including a missing su binary, ends as a bare
					// SecurityException with no cause attached.
					throw new SecurityException();
				}
				finally
				{
					// destroy also closes su's input, output and error pipes
					if (su != null)
					{
						su.destroy();
					}
				}
			}

			Log.i("SerialPort", aDevice.getAbsolutePath()+","+ aBaudrate);
			fileDescriptor = open(aDevice.getAbsolutePath(), aBaudrate, aFlags);
			// A null descriptor is turned into an IOException, which the catch below rethrows as
			// is.
			if (fileDescriptor == null) 
			{
				Log.e("SerialPort", "native open returns null: " + aDevice.getAbsolutePath());
				throw new IOException();
			}
			fileInputStream = new FileInputStream(fileDescriptor);
			fileOutputStream = new FileOutputStream(fileDescriptor);
		}
		catch (Throwable t)
		{
			// The return value is never reached; writing "throw" lets the compiler treat the
			// constructor as ending here.
			throw SerialPort.<RuntimeException>sneakyThrow(t);
		}

	}

	public InputStream getInputStream() 
	{
		return fileInputStream;
	}

	public OutputStream getOutputStream() 
	{
		return fileOutputStream;
	}
	
	/**
	 * Delegates to the native close, which takes no descriptor argument; the streams are not
	 * closed here.
	 */
	public void Close()
	{
		close();
		
	}

	// JNI
	private native static FileDescriptor open(String path, int baudrate, int flags);

	private native static void close();

	// Rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T
	{
		throw (T) aThrown;
	}

	static {
		// Runs once when the class loads; a missing library fails the class load before any
		// constructor runs.
		System.loadLibrary("serial_port");
	}
}
