/*
 * Groups the SDK's integer codes into static nested holder classes, one per topic: port types,
 * flow control, cutting, cash drawer, connection and printer status, magnetic-stripe tracks,
 * bitmap sizes, QR and barcode types, code pages, character size, font, alignment and error
 * results. The file has no methods or state, so callers simply pass or compare these values. In
 * the code shown, ZQLabelSDK uses only ErrorCode, as the return value of its connect, print,
 * status and stop methods.
 */
package com.cydalin;

public final class PrinterConst {
	
	/**
	 * Each port kind has its own small integer. These values are not bit flags, so pass one at a
	 * time.
	 */
	public static final class PortType
	{
		public static final int WIFI = 0;
		public static final int BLUETOOTH = 1;
		public static final int USB = 2;
		public static final int COM = 3;
	}
	
	public static final class FlowControl
	{
		public static final int NONE = 0;
		public static final int XONXOFF = 1;
		public static final int HARDWARE = 2;
	}
	public static final class CutMode
	{
		/**
		 * Both cut modes are plain codes, one apart, and only one can be chosen for a cut.
		 */
		public static final int FULLCUT = 48;
		public static final int PARTIALCUT = 49;
	}
	
	public static final class Cashbox
	{
		public static final int PIN3 = 0;
		public static final int PIN5 = 1;
	}
	
	/**
	 * CONNECTED is zero and DISCONNECTED is negative, so a caller can tell them apart with a sign
	 * check.
	 */
	public static final class ConnectStatus
	{
		public static final int CONNECTED = 0;
		public static final int DISCONNECTED = -1;
	}

	public static final class MsrTrack
	{
		public static final int TRACK1 = 1;
		public static final int TRACK2 = 2;
		public static final int TRACK3 = 3;
		public static final int TRACK12 = 4;
		public static final int TRACK23 = 5;
		public static final int TRACK123 = 6;
	}
	
	public static final class BitmapSize
	{
		/**
		 * The first four sizes are 0–3 and the second four are 4–7, so both sets of names share
		 * one continuous range.
		 */
		public static final int ZQSIZE0 = 0;
		public static final int ZQSIZE1 = 1;
		public static final int ZQSIZE2 = 2;
		public static final int ZQSIZE3 = 3;
		public static final int SIZE0 = 4;
		public static final int SIZE1 = 5;
		public static final int SIZE2 = 6;
		public static final int SIZE3 = 7;
	}

	public static final class QRCode
	{
		public static final int NUM = 49;
		public static final int ALPH = 50;
		public static final int CHN = 51;
	}

	public static final class PowerStatus
	{
		/**
		 * Power levels start at 700, so they cannot be confused with the zero-or-negative printer
		 * status and error codes.
		 */
		public static final int HIGH = 700;
		public static final int MIDDLE = 701;
		public static final int LOW = 702;
		public static final int SMALL = 703;
		public static final int NO = 704;
	}

	public static final class BarcodeText
	{
		public static final int TEXT_NONE = 0;
		public static final int TEXT_ABOVE = 1;
		public static final int TEXT_BELOW = 2;
	}

	public static final class Barcode
	{	
		public static final int EAN13 = 103;
		public static final int JAN13 = 104;
		public static final int EAN8 = 105;
		public static final int JAN8 = 106;
		public static final int CODE39 = 107;
		public static final int CODE128 = 111;
		public static final int CODE128_ZQ = 112;
	}

	public static final class PrinterStatus
	{
		/**
		 * ONLINE is zero and every fault is negative, so any value below zero means the printer is
		 * not ready.
		 */
		public static final int ONLINE = 0;
		public static final int COVEROPEN = -1;
		public static final int EMPTYPAPER = -2;
		public static final int OFFLINE = -3;
		public static final int OTHERERROR = -4;
	}

	public static final class PageCode
	{
		/**
		 * The codes run 0x00–0x0A, jump to 0x10–0x13, and USER takes the top byte value, so they
		 * are not one unbroken range.
		 */
		public static final int PC437 = 0x00;
		public static final int KATAKANA = 0x01;
		public static final int PC850 = 0x02;
		public static final int PC860 = 0x03;
		public static final int PC863 = 0x04;
		public static final int PC865 = 0x05;
		public static final int WPC1253 = 0x06;
		public static final int TRAN = 0x07;
		public static final int WPC1256 = 0x08;
		public static final int PC737 = 0x09;
		public static final int WPC1250 = 0x0A;
		public static final int WPC1252 = 0x10;
		public static final int PC866 = 0x11;
		public static final int PC852 = 0x12;
		public static final int PC858 = 0x13;
		public static final int USER = 0xFF;
	}

	public static final class HeightSize
	{
		/**
		 * Height steps use the low four bits only.
		 */
		public static final int SIZE0 = 0x00;
		public static final int SIZE1 = 0x01;
		public static final int SIZE2 = 0x02;
		public static final int SIZE3 = 0x03;
		public static final int SIZE4 = 0x04;
		public static final int SIZE5 = 0x05;
		public static final int SIZE6 = 0x06;
		public static final int SIZE7 = 0x07;
	}

	public static final class WidthSize
	{
		/**
		 * Width steps use the high four bits, so adding a width and a height constant gives one
		 * byte with no overlap. For example, SIZE1 + HeightSize.SIZE2 is 0x12, which
		 * ZQLabelSDK.drawText splits back into SETMAG 2 3.
		 */
		public static final int SIZE0 = 0x00;
		public static final int SIZE1 = 0x10;
		public static final int SIZE2 = 0x20;
		public static final int SIZE3 = 0x30;
		public static final int SIZE4 = 0x40;
		public static final int SIZE5 = 0x50;
		public static final int SIZE6 = 0x60;
		public static final int SIZE7 = 0x70;
  	}

	public static final class Font
	{ 
		/**
		 * FONTB, BOLD, UNDERLINE and REVERSE are distinct single bits, so they can be OR-ed
		 * together. DEFAULT, being zero, adds nothing.
		 */
		public static final int DEFAULT = 0x00;
		public static final int FONTB = 0x01;
		public static final int BOLD = 0x02; 
		public static final int UNDERLINE = 0x04; 
		public static final int REVERSE = 0x08; 

	}

	public static final class Alignment
	{ 
		/**
		 * Alignment values count up from zero and are not flags, so only one of them applies at a
		 * time.
		 */
		public static final int LEFT = 0x00; 
		public static final int CENTER = 0x01; 
		public static final int RIGHT = 0x02; 

	}

	public static final class ErrorCode
	{
		/**
		 * SUCCESS is zero and each failure is a distinct negative value, with UKERROR far below
		 * the others.
		 */
		public static final int SUCCESS = 0; 
		public static final int PORTERROR = -1;
		public static final int WRITEERROR = -2;
		public static final int READERROR = -3;
		public static final int NOPERMISSION = -4;
		public static final int INVALIDPARAM = -5;
		public static final int UKERROR = -99; 
	}
}
