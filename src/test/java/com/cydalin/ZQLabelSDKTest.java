/*
 * Robolectric tests that drive ZQLabelSDK over a shadowed Bluetooth socket or a serial device
 * node, and check the exact bytes the printer end receives. Bluetooth is enabled before each case.
 * The helpers reach the socket through the SDK's private printerPort field and BluetoothPort's
 * socket field. Bytes fed to the socket's input stream before a query act as the printer's reply.
 * Expected output is built from GB2312-encoded text and raw byte runs.
 */
package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.cydalin.PrinterConst.ErrorCode;
import com.cydalin.port.BluetoothPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class ZQLabelSDKTest {
	/**
	 * Text with Chinese characters must be encoded the same way the SDK encodes it, or the byte
	 * comparisons fail.
	 */
	private static final Charset GB2312 = Charset.forName("GB2312");

	private final ZQLabelSDK sdk = new ZQLabelSDK();

	@Before
	public void turnBluetoothOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/**
	 * Only valid after a Bluetooth prn_Connect; with a serial connection the cast throws
	 * ClassCastException.
	 */
	private BluetoothSocket socket() throws Exception {
		Field port = ZQLabelSDK.class.getDeclaredField("printerPort");
		port.setAccessible(true);
		Field socket = BluetoothPort.class.getDeclaredField("socket");
		socket.setAccessible(true);
		return (BluetoothSocket) socket.get(port.get(sdk));
	}

	/** The printer's end of the socket that BluetoothPort opened. */
	private ShadowBluetoothSocket printer() throws Exception {
		return shadowOf(socket());
	}

	/**
	 * Reads everything buffered so far, which consumes it, so each later assertion sees only the
	 * bytes sent since the previous call.
	 */
	private byte[] received() throws Exception {
		InputStream sink = printer().getOutputStreamSink();
		byte[] data = new byte[sink.available()];
		sink.read(data);
		return data;
	}

	private static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			// Any part that is not a String must be a byte[], or the cast throws.
			byte[] data = part instanceof String ? ((String) part).getBytes(GB2312) : (byte[]) part;
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	/**
	 * Only the low byte of each int is written, so 0xff reaches the SDK as a single byte; call
	 * this before the query that reads it.
	 */
	private void reply(int... data) throws Exception {
		for (int b : data) {
			printer().getInputStreamFeeder().write(b);
		}
	}

	@Test
	public void labelIsSentWholeOnPrintThenStartsEmpty() throws Exception {
		assertEquals(ErrorCode.SUCCESS, sdk.prn_Connect("00:1a:7d:da:71:13"));
		Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bmp.setPixel(0, 0, Color.BLACK);
		bmp.setPixel(1, 0, 0xFF404040);
		bmp.setPixel(2, 0, 0xFF808080);
		bmp.setPixel(3, 0, 0x80000000);
		bmp.setPixel(9, 1, Color.BLACK);

		sdk.prn_PageSetup(400, 576);
		sdk.prn_PageClear();
		sdk.prn_DrawLine(2, 10, 20, 300, 20);
		sdk.prn_DrawBox(3, 0, 0, 500, 380);
		sdk.prn_DrawInverseLine(10, 30, 200, 60);
		sdk.prn_DrawText(20, 40, "标签", "24", 0x12, 1, 1, 0, 0);
		sdk.prn_DrawText(20, 80, "AB", "8", 0, 0, 0, 1, 2);
		sdk.prn_DrawBarcode(30, 120, "12345", 128, 3, 2, 50);
		sdk.prn_DrawBarcode(30, 200, "HELLO", 19, 0, 0, 6);
		sdk.prn_DrawBarcodeText("7", 0, 5);
		sdk.prn_AddLabelCommand("UNDERLINE ON\r\n");
		sdk.prn_PrintBitmap(16, 300, bmp);
		// Drawing calls only build the page in memory; nothing reaches the socket until
		// prn_PagePrint.
		assertEquals(0, received().length);

		assertEquals(ErrorCode.SUCCESS, sdk.prn_PagePrint(0));
		// Bitmap trace: in row 0, pixels 0 (black) and 1 (0x404040) set bits 7 and 6, giving 0xC0,
		// while grey 0x808080 and half-transparent black stay blank; in row 1, pixel 9 sets bit 6
		// of the second byte, giving 0x40. Each row takes 4 bytes, and there are 2 rows.
		assertArrayEquals(bytes("! 0 200 200 400 1\r\nPAGE-WIDTH 576\r\nCLS\r\n",
				"LINE 10 20 300 20 2\r\nBOX 0 0 500 380 3\r\nINVERSE-LINE 10 30 200 30 30\r\n",
				"SETMAG 2 3\r\nSETBOLD 1\r\nTEXT270 24 18 20 40 标签\r\nSETMAG 0 0\r\n",
				new byte[] { 0x1c, 0x2d, 1, 0x1d, 0x42, 2 }, "SETBOLD 0\r\nTEXT 8 0 20 80 AB\r\n",
				new byte[] { 0x1c, 0x2d, 0, 0x1d, 0x42, 0 },
				"VBARCODE 128 2 0 50 30 120 12345\r\nBARCODE QR 30 200 M 1 U 6\r\nHELLO\r\nENDQR\r\n",
				"BARCODE-TEXT 7 0 5\r\nUNDERLINE ON\r\nCG 4 2 16 300 ",
				new byte[] { (byte) 0xC0, 0, 0, 0, 0, 0x40, 0, 0 },
				"GAP-SENSE\r\nFORM\r\nPRINT\r\n"), received());

		// The file must exist before prn_PagePrint(1), because the test expects the same trailer
		// bytes to be written into it as well.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "label.dat");
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		assertEquals(ErrorCode.SUCCESS, sdk.prn_PagePrint(1));
		// The second print sends no header or drawing commands, so the first print left the page
		// empty; mode 1 changes PRINT to PRINT90.
		assertArrayEquals(bytes("GAP-SENSE\r\nFORM\r\nPRINT90\r\n"), received());
		assertArrayEquals(bytes("GAP-SENSE\r\nFORM\r\nPRINT90\r\n"), Files.readAllBytes(copy.toPath()));

		assertEquals(ErrorCode.SUCCESS, sdk.prn_DisConnect());
		assertFalse(socket().isConnected());
	}

	@Test
	public void wideBitmapIsScaledTo832Dots() throws Exception {
		sdk.prn_Connect("00:1A:7D:DA:71:13");
		// A 1664-dot width becomes 832 dots, which is 104 bytes of 0xFF per row, and the 2 rows
		// become 1, as the CG header shows.
		Bitmap bmp = Bitmap.createBitmap(1664, 2, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLACK);
		sdk.prn_PrintBitmap(0, 0, bmp);
		sdk.prn_PagePrint(0);
		byte[] rows = new byte[104];
		Arrays.fill(rows, (byte) 0xFF);
		assertArrayEquals(bytes("CG 104 1 0 0 ", rows, "GAP-SENSE\r\nFORM\r\nPRINT\r\n"), received());
	}

	@Test
	public void queriesDecodeThePrintersReplies() throws Exception {
		sdk.prn_Connect("00:1A:7D:DA:71:13");
		reply(0x1d, 0x99, 0x03, 0xff);
		assertEquals(3, sdk.prn_PrinterStatus());
		reply(0x13, 0x00, 0x01, 0x00);
		assertEquals(10, sdk.prn_PrinterStatus());
		// A reply whose second byte is 0x98 instead of 0x99 gives WRITEERROR; the next call has no
		// reply to read and gives PORTERROR.
		reply(0x1d, 0x98, 0x00, 0xff);
		assertEquals(ErrorCode.WRITEERROR, sdk.prn_PrinterStatus());
		assertEquals(ErrorCode.PORTERROR, sdk.prn_PrinterStatus());
		// All four status calls sent the 0x1d 0x99 query, including the two that failed.
		assertArrayEquals(new byte[] { 0x1d, (byte) 0x99, 0x1d, (byte) 0x99, 0x1d, (byte) 0x99, 0x1d, (byte) 0x99 },
				received());

		// The ID runs from after 0x5f up to the 0x0d terminator; in the next reply, 0x00 straight
		// after 0x5f yields an empty string.
		reply(0x5f, 'Z', 'Q', '1', '2', 0x0d);
		assertEquals("ZQ12", sdk.prn_GetDeviceID());
		reply(0x5f, 0x00);
		assertEquals("", sdk.prn_GetDeviceID());
		assertEquals(ErrorCode.SUCCESS, sdk.prn_PrinterStop());
		assertArrayEquals(new byte[] { 0x1d, 'I', 'D', 0x1d, 'I', 'D', 0x1d, (byte) 0x9a }, received());
		assertEquals("2.3", sdk.SDK_Version());
	}

	@Test
	public void connectRejectsBadStringsAndAnAdapterThatIsOff() {
		// A MAC address with only five parts is rejected before the adapter is checked; upper and
		// lower case both connect.
		assertEquals(ErrorCode.INVALIDPARAM, sdk.prn_Connect("00:1A:7D:DA:71"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(ErrorCode.PORTERROR, sdk.prn_Connect("00:1A:7D:DA:71:13"));
	}

	@Test
	public void serialPortPrintsToTheDeviceNode() throws Exception {
		// ShadowSerialPort opens this path as a plain file, so the bytes printed can be read back
		// from it afterwards.
		File node = new File("/dev/s3c2410_serial9");
		node.createNewFile();
		try {
			assertEquals(ErrorCode.SUCCESS, sdk.prn_Connect("S3C2410_SERIAL9:115200"));
			sdk.prn_PageSetup(100, 200);
			sdk.prn_DrawText(0, 0, "测试", "24", 0, 0, 0, 0, 0);
			assertEquals(ErrorCode.SUCCESS, sdk.prn_PagePrint(0));
			assertEquals(ErrorCode.SUCCESS, sdk.prn_DisConnect());
			// No CLS line appears, because prn_PageClear was not called.
			assertArrayEquals(bytes("! 0 200 200 100 1\r\nPAGE-WIDTH 200\r\nSETBOLD 0\r\nTEXT 24 0 0 0 测试\r\n",
					"GAP-SENSE\r\nFORM\r\nPRINT\r\n"), Files.readAllBytes(node.toPath()));
		} finally {
			node.delete();
		}
	}

	@Test
	public void serialConnectChecksNameBaudAndNode() {
		assertEquals(ErrorCode.INVALIDPARAM, sdk.prn_Connect("ttyS1:1200"));
		assertEquals(ErrorCode.INVALIDPARAM, sdk.prn_Connect("ttyUSB10:9600"));
		// NOPERMISSION rather than INVALIDPARAM shows that the name and baud rate passed the
		// checks and the failure came when opening the node.
		assertEquals(ErrorCode.NOPERMISSION, sdk.prn_Connect("ttyUSB8:9600"));
	}
}
