/*
 * Builds a label job by appending text commands and raw bytes to one in-memory buffer, then sends
 * the whole buffer over a PrinterPort when the page is printed. The public prn_ methods each
 * forward to one private worker. Expected order: connect, pageSetup, any drawing calls, then
 * pagePrint, which writes the buffer and empties it. The status, stop and device-ID queries skip
 * the buffer and talk to the port directly, so they need a live connection. Command strings are
 * encoded with the file.encoding property that the constructor sets.
 */
package com.cydalin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.cydalin.PrinterConst.ErrorCode;
import com.cydalin.common.ByteArrayUtils;
import com.cydalin.port.BluetoothPort;
import com.cydalin.port.PrinterPort;
import com.cydalin.port.SerialPortConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class ZQLabelSDK
{
	/**
	 * This is null until the first connect that matches a port pattern. Every later method that
	 * writes or reads through the port dereferences it.
	 */
	private PrinterPort printerPort = null;

	/**
	 * Holds the job being built, and null means nothing is queued yet. writeCommand and writeBytes
	 * grow it, and pagePrint resets it to null after each send attempt.
	 */
	private byte[] labelData = null;

	public ZQLabelSDK()
	{
		// This sets a process-wide system property. writeCommand reads the property back on every
		// call, so command text is encoded as gb2312 unless something else changes the property.
		System.setProperty("file.encoding", "gb2312");
	}

	public int prn_Connect(String aPortName)
	{
		return this.connect(aPortName);
	}

	public int prn_DisConnect()
	{
		return this.disconnect();
	}

	public void prn_PageSetup(int aHeight, int aWidth)
	{
		this.pageSetup(aHeight, aWidth);
	}

	public int prn_PagePrint(int aAngle)
	{
		return this.pagePrint(aAngle);
	}

	public void prn_PageClear()
	{
		this.pageClear();
	}

	public void prn_DrawLine(int aLineWidth, int aX, int aY, int aEndX, int aEndY)
	{
		this.drawLine(aLineWidth, aX, aY, aEndX, aEndY);
	}

	public void prn_DrawBox(int aLineWidth, int aStartX, int aStartY, int aEndX,
			int aEndY)
	{
		this.drawBox(aLineWidth, aStartX, aStartY, aEndX, aEndY);
	}

	/**
	 * Forwards to the public my_DrawInverseLine, so both names draw the same line.
	 */
	public void prn_DrawInverseLine(int aStartX, int aStartY, int aEndX, int aEndY)
	{
		this.my_DrawInverseLine(aStartX, aStartY, aEndX, aEndY);
	}

	public void prn_DrawText(int aX, int aY, String aText, String aFontType,
			int aXmag, int aRotateAngle, int aBold, int aAttr, int aInvertNumber)
	{
		this.drawText(aX, aY, aText, aFontType, aXmag, aRotateAngle, aBold, aAttr,
				aInvertNumber);
	}

	public void prn_DrawBarcode(int aX, int aY, String aText, int aBarType,
			int aRotateAngle, int aCodeWidth, int aBarHeight)
	{
		this.drawBarcode(aX, aY, aText, aBarType, aRotateAngle, aCodeWidth,
				aBarHeight);
	}

	public void prn_DrawBarcodeText(String aText, int aX, int aY)
	{
		this.drawBarcodeText(aText, aX, aY);
	}

	public void prn_PrintBitmap(int aX, int aY, Bitmap aBmp)
	{
		this.printBitmap(aX, aY, aBmp);
	}

	public int prn_PrinterStatus()
	{
		return this.printerStatus();
	}

	public int prn_PrinterStop()
	{
		return this.printerStop();
	}

	public void prn_AddLabelCommand(String aCommand)
	{
		this.addLabelCommand(aCommand);
	}

	public String prn_GetDeviceID()
	{
		return this.getDeviceId();
	}

	private int connect(String aPortName)
	{
		int iRet = ErrorCode.PORTERROR;

		// Uppercasing lets the serial pattern match in one case. For example, "ttyS1:115200"
		// becomes "TTYS1:115200", which gives device "ttyS1" at 115200 baud. Only one digit after
		// the prefix and the listed baud rates are accepted.
		String content = aPortName.toUpperCase().trim();
		Log.i("ZQLabel", "Connect:" + content);

		String bluetoothRegex = "[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}";
		String serialRegex = "((TTYS)|(TTYUSB)|(S3C2410_SERIAL))[0-9]:((2400)|(4800)|(9600)|(19200)|(38400)|(57600)|(115200))";
		String deviceName;
		// The old port is kept aside, so an unmatched name returns INVALIDPARAM and leaves the
		// existing port in place.
		PrinterPort previousPort = printerPort;

		if (Pattern.compile(bluetoothRegex).matcher(content).matches())
		{
			Log.i("ZQLabel", "connect Bluetooth");
			printerPort = new BluetoothPort(null, content);
		}
		else if (Pattern.compile(serialRegex).matcher(content).matches())
		{
			Log.i("ZQLabel", "connect Serial Port");
			int spliterPos = content.indexOf(':', 0);
			if (spliterPos > 0)
			{
				deviceName = content.substring(0, spliterPos);
				// This undoes the earlier uppercasing for the device part of the name only.
				deviceName = deviceName.replace("TTYS", "ttyS")
						.replace("TTYUSB", "ttyUSB").replace("S3C2410_SERIAL", "s3c2410_serial");
				int baudrate = Integer.parseInt(content.substring(spliterPos + 1,
						content.length()));
				printerPort = new SerialPortConnection(deviceName, baudrate);
			}
			else
			{
				Log.e("ZQLabel", "Param Error");
				return ErrorCode.INVALIDPARAM;
			}
		}
		else
		{
			Log.e("ZQLabel", "Param Error");
			return ErrorCode.INVALIDPARAM;
		}
		// A port left by an earlier connect is closed before the new one opens.
		if (previousPort != null)
		{
			previousPort.close();
		}
		// The new port is stored even if open fails, and open's result is passed straight back.
		iRet = printerPort.open();
		return iRet;
	}

	private int disconnect()
	{
		printerPort.close();
		return ErrorCode.SUCCESS;
	}

	private void pageSetup(int aHeight, int aWidth)
	{
		String strCommand = "";
		// The height is the only variable in the header line. For example, 400 gives "! 0 200 200
		// 400 1\r\n".
		strCommand = String.format("! 0 200 200 %d 1\r\n", aHeight);
		this.writeCommand(strCommand);

		strCommand = String.format("PAGE-WIDTH %d\r\n", aWidth);
		this.writeCommand(strCommand);
	}

	private int pagePrint(int aNumber)
	{
		int iRet = ErrorCode.SUCCESS;
		String strCommand = "";
		// A value of 1 selects PRINT90, and any other value selects plain PRINT.
		if (aNumber == 1)
		{
			strCommand = "GAP-SENSE\r\nFORM\r\nPRINT90\r\n";
		}
		else
		{
			strCommand = "GAP-SENSE\r\nFORM\r\nPRINT\r\n";
		}
		// The print commands are appended first, so both the label.dat copy and the sent data end
		// with them.
		writeCommand(strCommand);
		File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File fLogFile = new File(sd.getAbsolutePath(),
				"label.dat");
		// The buffer is copied to label.dat only when that file already exists; the bytes are
		// appended as sent.
		if (fLogFile.exists())
		{
			// The stream is closed on an I/O error too.
			try (FileOutputStream fos = new FileOutputStream(fLogFile, true))
			{
				fos.write(labelData);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Success means the port reported writing every byte. The buffer is cleared in both
		// branches, so the next label starts empty even after a failed send.
		if (printerPort.write(labelData) == labelData.length)
		{
			labelData = null;
			iRet = ErrorCode.SUCCESS;
		}
		else
		{
			labelData = null;
			iRet = ErrorCode.WRITEERROR;
		}

		return iRet;
	}

	private void pageClear()
	{
		String strCommand = "CLS\r\n";
		this.writeCommand(strCommand);
	}

	private void drawLine(int aWidth, int aX, int aY, int aEndX, int aEndY)
	{
		String strCommand = "";
		strCommand = String.format("LINE %d %d %d %d %d\r\n", aX, aY, aEndX,
				aEndY, aWidth);
		this.writeCommand(strCommand);
	}

	private void drawBox(int aWidth, int aX, int aY, int aEndX, int aEndY)
	{
		String strCommand = "";
		strCommand = String.format("BOX %d %d %d %d %d\r\n", aX, aY, aEndX,
				aEndY, aWidth);
		this.writeCommand(strCommand);
	}

	public void my_DrawInverseLine(int aX, int aY, int aEndX, int aEndY)
	{

		String strCommand = "";
		strCommand = String.format("INVERSE-LINE %d %d %d %d %d\r\n", aX, aY,
				aEndX, aY, aEndY - aY);
		this.writeCommand(strCommand);
	}

	private void drawText(int aX, int aY, String aText, String aFontType,
			int aXmag, int aRotateAngle, int aBold, int aAttr, int aInvertNumber)
	{
		String rotateStr = "";
		String strMagCommand = "";
		String strTextCommand = "";
		// Codes 1, 2 and 3 add a 270, 180 or 90 suffix to TEXT. Code 0, 4 and any other value
		// leave TEXT unrotated.
		switch (aRotateAngle)
		{
		case 0:
			rotateStr = "";
			break;
		case 1:
			rotateStr = "270";
			break;
		case 2:
			rotateStr = "180";
			break;
		case 3:
			rotateStr = "90";
			break;
		case 4:
			break;
		default:
			break;
		}

		// Both values are cut to a single byte. Matching zero bytes are sent after the text, so
		// the attributes apply only to this one text item.
		if (aAttr > 0 || aInvertNumber > 0)
		{
			byte[] attributeCmd = new byte[6];
			attributeCmd[0] = 0x1c;// 前导识别符FS-
			attributeCmd[1] = 0x2d;
			attributeCmd[2] = (byte) aAttr;
			attributeCmd[3] = 0x1d;
			// 自定义命令
			attributeCmd[4] = 0x42;
			attributeCmd[5] = (byte) aInvertNumber;

			this.writeBytes(attributeCmd);
		}

		// Only fonts "24", "55" and "32" with a nonzero aXmag get SETMAG. The high nibble gives
		// the width step and the low nibble gives the height step, so 0x12 gives SETMAG 2 3.
		if ((aFontType.equals("24") || aFontType.equals("55") || aFontType
				.equals("32")) && aXmag > 0)
		{
			strMagCommand = String.format("SETMAG %d %d\r\n", (aXmag >> 4) + 1,
					(aXmag & 0x0F) + 1);
		}

		String strCommand = "";
		// SETBOLD is always sent. aXmag also goes unchanged into the size field of TEXT.
		strTextCommand = String.format("SETBOLD %d\r\nTEXT%s %s %d %d %d %s\r\n", aBold,
				rotateStr, aFontType, aXmag, aX, aY, aText);
		strCommand = strMagCommand + strTextCommand;

		if ((aFontType.equals("24") || aFontType.equals("55") || aFontType
				.equals("32")) && aXmag > 0)
		{
			// This resets the magnification so later text items are not enlarged.
			strCommand += "SETMAG 0 0\r\n";
		}
		this.writeCommand(strCommand);

		if (aAttr > 0 || aInvertNumber > 0)
		{
			byte[] attributeCmd = new byte[6];
			attributeCmd[0] = 0x1c;// 前导识别符FS-
			attributeCmd[1] = 0x2d;
			attributeCmd[2] = 0x00;
			attributeCmd[3] = 0x1d;
			// 自定义命令
			attributeCmd[4] = 0x42;
			attributeCmd[5] = 0x00;

			this.writeBytes(attributeCmd);
		}
	}

	private void drawBarcode(int aX, int aY, String aText, int aBarType,
			int aRotateAngle, int aCodeWidth, int aBarHeight)
	{
		String strCommand = "";
		String barcodeStr = "BARCODE ";
		String barcodeNumber = "";

		if (aRotateAngle == 1)
		{
			barcodeStr = "BARCODE90 ";
		}
		else if (aRotateAngle == 2)
		{
			barcodeStr = "BARCODE180 ";
		}
		else if (aRotateAngle == 3)
		{
			barcodeStr = "VBARCODE ";
		}
		// Type 19 builds a QR block, with a width of 0 changed to 1. For example, (5,6,"HI",width
		// 0,height 4) gives "BARCODE QR 5 6 M 1 U 4", then "HI", then "ENDQR".
		if (aBarType == 19)
		{
			if (aCodeWidth == 0)
			{
				aCodeWidth = 1;
			}
			strCommand = String
					.format("%sQR %d %d M %d U %d\r\n%s\r\nENDQR\r\n",
							barcodeStr, aX, aY, aCodeWidth, aBarHeight, aText);
		}
		else
		{
			// Some types have two codes each: 2/39, 3/93 and 4/128. An unlisted code leaves the
			// symbology name empty in the command.
			switch (aBarType)
			{
			case 0:
				barcodeNumber = "EAN13";
				break;
			case 1:
				barcodeNumber = "EAN8";
				break;
			case 2:
			case 39:
				barcodeNumber = "39";
				break;
			case 3:
			case 93:
				barcodeNumber = "93";
				break;
			case 4:
			case 128:
				barcodeNumber = "128";
				break;
			case 5:
				barcodeNumber = "CODABAR";
				break;
			case 6:
				barcodeNumber = "I2OF5";
				break;
			case 7:
				barcodeNumber = "UPCA";
				break;
			case 8:
				barcodeNumber = "UPCE";
				break;
			case 9:
				barcodeNumber = "EAN132";
				break;
			case 10:
				barcodeNumber = "EAN135";
				break;
			case 11:
				barcodeNumber = "EAN82";
				break;
			case 12:
				barcodeNumber = "EAN85";
				break;
			case 13:
				barcodeNumber = "UPCA2";
				break;
			case 14:
				barcodeNumber = "UPCA5";
				break;
			case 15:
				barcodeNumber = "UPCE2";
				break;
			case 16:
				barcodeNumber = "UPCE5";
				break;
			case 17:
				barcodeNumber = "POSTNET";
				break;
			case 18:
				barcodeNumber = "MSI";
				break;
			default:
				break;
			}

			// For example, type 4, width 2, height 50 at (10,20) with "ABC" gives "BARCODE 128 2 0
			// 50 10 20 ABC".
			strCommand = String.format("%s%s %d 0 %d %d %d %s\r\n", barcodeStr,
					barcodeNumber, aCodeWidth, aBarHeight, aX, aY, aText);
		}

		this.writeCommand(strCommand);
	}

	private void drawBarcodeText(String aText, int aX, int aY)
	{
		String strCommand = "";
		strCommand = String.format("BARCODE-TEXT %s %d %d\r\n", aText, aX, aY);
		this.writeCommand(strCommand);
	}

	private void printBitmap(int aX, int aY, Bitmap aBitmap)
	{
		String strCommand = "";

		int bmpWidth = aBitmap.getWidth();
		int bmpHeight = aBitmap.getHeight();
		Bitmap bmp = aBitmap;

		// Images wider than 832 pixels are scaled to 832, keeping the aspect ratio. For example,
		// 1000×500 becomes 832×416.
		if (bmpWidth > 832)
		{
			bmp = Bitmap.createScaledBitmap(aBitmap, 832,
					aBitmap.getHeight() * 832 / aBitmap.getWidth(), true);
			bmpWidth = 832;
			bmpHeight = bmp.getHeight();
		}

		// 调整图片宽度
		int adjustWidth = ((bmpWidth + 31) / 8 / 4 * 4);

		int[] pixel = new int[8];
		
		byte[] bitmapBytes = new byte[adjustWidth * bmpHeight];
		for (int row = 0; row < bmpHeight; row++) // 行扫描
		{
			for (int column = 0; column < adjustWidth; column++) // 列扫描
			{
				for (int i = 0; i < 8; i++)
				{
					int color = 0;

					// Pixels past the image width stay at 0. That value has zero alpha and is not
					// Color.BLACK, so it prints as blank.
					if (column * 8 + i < bmpWidth) // 当前像素点位于图片像素范围内
					{
						color = bmp.getPixel(column * 8 + i, row);
					}
					int a = Color.alpha(color);

					int r = Color.red(color);
					int g = Color.green(color);
					int b = Color.blue(color);
					// A pixel is set when it is exactly BLACK, or fully opaque with every channel
					// below 128. Any transparency makes it blank.
					if (color == Color.BLACK
							|| (a == 255 && r < 128 && g < 128 && b < 128))
					{
						pixel[i] = 1;
					}
					else
					{
						pixel[i] = 0;
					}

				}

				// The leftmost of the eight pixels goes in the top bit.
				bitmapBytes[adjustWidth * row + column] = (byte) (pixel[0] * 0x80
						+ pixel[1] * 0x40 + pixel[2] * 0x20 + pixel[3] * 0x10
						+ pixel[4] * 0x08 + pixel[5] * 0x04 + pixel[6] * 0x02 + pixel[7]);
			}
		}

		// The header gives the byte width rather than the pixel width. It ends with a space, and
		// the packed rows follow it directly in the buffer.
		strCommand = String.format("CG %d %d %d %d ", adjustWidth, bmpHeight,
				aX, aY);
		
		this.writeCommand(strCommand);
		this.writeBytes(bitmapBytes);
	}

	/**
	 * Sends a two-byte query straight to the port and waits, with a timeout argument of 500, for
	 * exactly four bytes. A short read returns PORTERROR.
	 */
	private int printerStatus()
	{
		int iStatus = 0;
		byte[] outData = new byte[2];
		byte[] inData = new byte[4];

		outData[0] = 0x1d;
		outData[1] = (byte) 0x99;

		printerPort.write(outData);

		if (printerPort.read(inData, inData.length, 500) == inData.length)
		{
			// A first byte of 0x13 adds 8. A first byte of 0x1D also needs 0x99 second and 0xFF
			// fourth, otherwise the method returns WRITEERROR.
			if (inData[0] == 0x13)
			{
				iStatus = iStatus + 8;
			}
			else if ((inData[0] & 0xff) == 0x1d)
			{
				if ((inData[1] & 0xff) == 0x99 && (inData[3] & 0xff) == 0xff)
				{
				}
				else
				{
					return ErrorCode.WRITEERROR;
				}
			}
			else
			{
				return ErrorCode.WRITEERROR;
			}

			// Bit 0 of the third byte adds 2 and bit 1 adds 1, so the reply 1D 99 03 FF returns 3.
			if ((inData[2] & 0x01) == 0x01)
			{
				iStatus = iStatus + 2;
			}
			if ((inData[2] & 0x02) == 0x02)
			{
				iStatus = iStatus + 1;
			}
		}
		else
		{
			iStatus = ErrorCode.PORTERROR;
		}

		return iStatus;
	}

	private int printerStop()
	{
		int iRet = ErrorCode.SUCCESS;
		byte[] outData = new byte[2];

		outData[0] = 0x1d;
		outData[1] = (byte) 0x9a;

		// A short write returns PORTERROR. Nothing is read back.
		if (printerPort.write(outData) == outData.length)
		{
			iRet = ErrorCode.SUCCESS;
		}
		else
		{
			iRet = ErrorCode.PORTERROR;
		}
		return iRet;
	}

	private void addLabelCommand(String aCommand)
	{
		this.writeCommand(aCommand);
	}

	/**
	 * Sends a three-byte request and reads up to six bytes, with a timeout argument of 1000. If
	 * the write falls short, or the reply does not start with 0x5F, the result is empty.
	 */
	private String getDeviceId()
	{
		String strRet = "";
		byte[] outData = new byte[3];
		outData[0] = 0x1D;
		outData[1] = 'I';
		outData[2] = 'D';

		if (printerPort.write(outData) == outData.length)
		{
			byte[] inData = new byte[6];
			int iRet = printerPort.read(inData, inData.length, 1000);
			// A two-byte reply of 5F 00 is treated as no ID.
			if (iRet == 2 && inData[0] == 0x5F && inData[1] == 0x00)
			{
				strRet = "";
			}
			else if (inData[0] == 0x5F)
			{
				// The first and last received bytes are dropped. For example, the reply 5F 41 42
				// 43 44 00 gives the characters of 41 through 44.
				for (int i = 1; i < iRet - 1; i++)
				{
					strRet = strRet + String.format("%c", inData[i]);
				}
			}
			else if (iRet > 0)
			{
				strRet = "";
			}
			else
			{
				strRet = "";
			}
		}

		return strRet;
	}

	public String SDK_Version()
	{
		return "2.3";
	}

	private void writeCommand(String aCommand)
	{
		try
		{
			// If the encoding is unsupported, the stack trace is printed and this command is
			// dropped, leaving the buffer unchanged.
			byte[] data = aCommand.getBytes(System.getProperty("file.encoding"));
			if (labelData == null)
			{
				labelData = data;
			}
			else
			{
				labelData = ByteArrayUtils.concat(labelData, data);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	private void writeBytes(byte[] aData)
	{
		if (labelData == null)
		{
			// On an empty buffer, the caller's array itself becomes the buffer and is not copied.
			labelData = aData;
		}
		else
		{
			labelData = ByteArrayUtils.concat(labelData, aData);
		}
	}

}
