/*
 * Builds one outgoing message in a fixed 8192-byte buffer whose length word doubles as the write
 * position. writeHeader must run first and sets that word to 4; each add call appends at that
 * position and stores the new length, and trimToLength cuts the buffer to it for sending.
 */
package com.elvalio.itelmobiledialer.topup;

/**
 * Binary message: 2-byte type, 2-byte total length, then fields of
 * 2-byte type, 2-byte length and the value.
 */
public final class ProtocolMessage {

	private final String tag = "CMessage";
	private int fieldCount;
	private int messageType;
	private byte[] buffer = new byte[8192];

	public ProtocolMessage() {
		messageType = 0;
		fieldCount = 0;
	}

	public ProtocolMessage(int messageType) {
		this.messageType = messageType;
		fieldCount = 0;
	}

	/**
	 * Reads a big-endian unsigned 16-bit value, so bytes 0x01 0x0A give 266.
	 */
	public static int readUnsignedShort(byte data[], int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	// SUPPRESS CHECKSTYLE MagicNumber
	public static byte[] trimToLength(byte[] data) {
		// The length word at bytes 2-3 includes the header, so a message with one int field (4 + 6
		// bytes) yields a 10-byte array.
		int len = readUnsignedShort(data, 2);
		byte retVal[] = new byte[len];
		for (int i = 0; i < len; i++) {
			retVal[i] = data[i];
		}
		return retVal;
	}

	public final void writeHeader() {
		buffer[0] = (byte) ((messageType >> 8) & 0xff);
		buffer[1] = (byte) (messageType & 0xff);
		buffer[2] = 0;
		buffer[3] = 4;
	}

	public final void addIntParam(int paramType, int paramValue) {
		// Without writeHeader the length word reads 0 and this field would overwrite the header;
		// only the low 16 bits of the value are written.
		int curPos = readUnsignedShort(buffer, 2);
		buffer[curPos++] = (byte) ((paramType >> 8) & 0xff);
		buffer[curPos++] = (byte) (paramType & 0xff);
		buffer[curPos++] = 0;
		buffer[curPos++] = 2;
		buffer[curPos++] = (byte) ((paramValue >> 8) & 0xff);
		buffer[curPos++] = (byte) (paramValue & 0xff);
		buffer[2] = (byte) ((curPos >> 8) & 0xff);
		buffer[3] = (byte) (curPos & 0xff);
		fieldCount++;
	}

	public final void addStringParam(int paramType, String paramValue) {
		int curPos = readUnsignedShort(buffer, 2);
		buffer[curPos++] = (byte) ((paramType >> 8) & 0xff);
		buffer[curPos++] = (byte) (paramType & 0xff);
		
		// The length is the char count and each char is written as its low 8 bits, so only
		// single-byte characters keep their value.
		int length = paramValue.length();
		
		buffer[curPos++] = (byte) ((length >> 8) & 0xff);
		buffer[curPos++] = (byte) (length & 0xff);
		for (int i = 0; i < paramValue.length(); i++) {
			buffer[curPos++] = (byte) (paramValue.charAt(i) & 0xff);
		}
		buffer[2] = (byte) ((curPos >> 8) & 0xff);
		buffer[3] = (byte) (curPos & 0xff);
		fieldCount++;
	}

	public final byte[] getBytes() {
		return buffer;
	}

}
