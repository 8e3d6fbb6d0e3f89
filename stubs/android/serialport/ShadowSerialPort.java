// Stand-in for the native library serial_port on this host: a Robolectric shadow of SerialPort's
// two natives. open opens the device node for reading and writing and hands back its descriptor;
// close closes it. It sets no line speed. robolectric.properties registers it for every run.
package android.serialport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {
	private static RandomAccessFile device = null;

	@Implementation
	protected static FileDescriptor open(String path, int baudrate, int flags) {
		try {
			device = new RandomAccessFile(path, "rw");
			return device.getFD();
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected static void close() {
		try {
			if (device != null) {
				device.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
