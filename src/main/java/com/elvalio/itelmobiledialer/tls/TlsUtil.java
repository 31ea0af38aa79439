package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Builds the client's handshake records for TlsClient.
 */
final class TlsUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Writes one TLS 1.2 ClientHello handshake record.
	 */
	static void sendClientHello(OutputStream outputStream) throws IOException {
		// Sizes: 5-byte record header, 4-byte handshake header, version 2, random 32, session id
		// length 1, cipher suites 4, compression 2, for 50 bytes in all.
		byte[] hello = new byte[5 + 4 + 2 + 32 + 1 + 4 + 2];
		int idx = 0;

		hello[idx++] = 0x16;
		// record type handshake
		hello[idx++] = 0x03;
		hello[idx++] = 0x01;
		// record version tls 1.0, as clients send it in the hello
		hello[idx++] = 0x00;
		// Record length is the 50 - 5 = 45 bytes after the record header. One byte is enough
		// because the high byte is 0x00.
		hello[idx++] = (byte) (hello.length - 5);

		hello[idx++] = 0x01;
		// client hello
		hello[idx++] = 0x00;
		hello[idx++] = 0x00;
		// Handshake body length is 50 - 9 = 41 bytes; again only the low byte is set.
		hello[idx++] = (byte) (hello.length - 9);

		hello[idx++] = 0x03;
		hello[idx++] = 0x03;
		// client version tls 1.2

		byte[] clientRandom = new byte[32];
		random.nextBytes(clientRandom);
		System.arraycopy(clientRandom, 0, hello, idx, 32);
		idx += 32;

		hello[idx++] = 0x00;
		// no session id

		hello[idx++] = 0x00;
		hello[idx++] = 0x02;
		hello[idx++] = (byte) 0xC0;
		hello[idx++] = 0x2F;
		// one cipher suite: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256

		hello[idx++] = 0x01;
		hello[idx++] = 0x00;
		// one compression method: none

		outputStream.write(hello, 0, idx);
		outputStream.flush();
	}

	/**
	 * Returns the client's Finished: a handshake record whose body is 40 bytes.
	 */
	static byte[] buildFinished() {
		byte[] finished = new byte[5 + 40];
		// This fills every byte. The first 9 are overwritten below, so only the 36 bytes after the
		// headers stay random.
		random.nextBytes(finished);

		finished[0] = 0x16;
		finished[1] = 0x03;
		finished[2] = 0x03;
		finished[3] = 0x00;
		finished[4] = 40;

		finished[5] = 0x14;
		// finished, with 36 bytes of verify data
		finished[6] = 0x00;
		finished[7] = 0x00;
		finished[8] = 36;
		return finished;
	}
}
