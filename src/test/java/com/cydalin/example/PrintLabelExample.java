package com.cydalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cydalin.ZQLabelSDK;
import com.cydalin.port.BluetoothPort;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * What an app does to print a label over Bluetooth, on Robolectric's Bluetooth shadows: the
 * commands that reach the printer's end of the socket are printed to stdout.
 * Run: mvn -B test -Dtest=PrintLabelExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelExample {
	@Test
	public void printLabel() throws Exception {
		// Without an enabled adapter, prn_Connect fails.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		ZQLabelSDK sdk = new ZQLabelSDK();
		System.out.println("SDK " + sdk.SDK_Version() + ", connect: " + sdk.prn_Connect("00:1A:7D:DA:71:13"));
		// The socket is reachable only through these private fields, and its shadow holds the
		// printer's end.
		Field port = ZQLabelSDK.class.getDeclaredField("printerPort");
		port.setAccessible(true);
		Field field = BluetoothPort.class.getDeclaredField("socket");
		field.setAccessible(true);
		ShadowBluetoothSocket printer = shadowOf((BluetoothSocket) field.get(port.get(sdk)));

		sdk.prn_PageSetup(300, 576);
		sdk.prn_DrawBox(2, 0, 0, 560, 290);
		sdk.prn_DrawText(20, 20, "标签 Label", "24", 0, 0, 1, 0, 0);
		sdk.prn_DrawBarcode(20, 80, "123456789", 128, 0, 2, 60);
		sdk.prn_DrawBarcode(400, 80, "https://example.com", 19, 0, 4, 6);
		System.out.println("print: " + sdk.prn_PagePrint(0));
		// Read only after prn_PagePrint, because drawing calls send nothing.
		InputStream sink = printer.getOutputStreamSink();
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		System.out.println("--- sent to the printer ---");
		// Decoded as GB2312 so the Chinese text prints as sent.
		System.out.print(new String(sent, Charset.forName("GB2312")));

		// The printer answers the status query: online, paper and cover fine.
		printer.getInputStreamFeeder().write(new byte[] { 0x1d, (byte) 0x99, 0x00, (byte) 0xff });
		// This query consumes the four bytes fed just above.
		System.out.println("status: " + sdk.prn_PrinterStatus());

		System.out.println("disconnect: " + sdk.prn_DisConnect());
	}
}
