/*
 * Stand-in for the operator's switch, which can't be had here: it speaks the TLS-looking handshake
 * that tls.TlsClient expects, then sends each application-data record back to the client. It does
 * no cryptography. Start it by hand with `java stubs/SwitchStub.java PORT`; the tests start it
 * with start(0).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

public final class SwitchStub {

	private static final Random random = new Random();

	public static void main(String[] args) throws IOException {
		ServerSocket server = start(Integer.parseInt(args[0]));
		System.out.println("switch stand-in listening on port " + server.getLocalPort());
	}

	/**
	 * Listens on the port (0 for any free one) and serves each client in its own thread.
	 */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.start();
		return server;
	}

	private static void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();

			expect(readRecord(in), 0x16, 0x01);

			// version tls 1.2, 32 random bytes, no session id, the client's cipher suite, no compression
			byte[] hello = new byte[38];
			random.nextBytes(hello);
			hello[0] = 0x03;
			hello[1] = 0x03;
			hello[34] = 0x00;
			hello[35] = (byte) 0xC0;
			hello[36] = 0x2F;
			hello[37] = 0x00;
			writeHandshake(out, 0x02, hello);
			writeHandshake(out, 0x0B, certificate());
			writeHandshake(out, 0x0C, keyExchange());
			writeHandshake(out, 0x0E, new byte[0]);

			expect(readRecord(in), 0x16, 0x10);
			expect(readRecord(in), 0x14, 0x01);
			byte[] finished = readRecord(in);
			if (finished[0] != 0x16 || finished.length != 1 + 40)
				throw new IOException("expected the client's 40-byte Finished");

			writeRecord(out, 0x14, new byte[]{0x01});
			byte[] serverFinished = new byte[40];
			random.nextBytes(serverFinished);
			serverFinished[0] = 0x14;
			serverFinished[1] = 0x00;
			serverFinished[2] = 0x00;
			serverFinished[3] = 36;
			writeRecord(out, 0x16, serverFinished);

			while (true) {
				byte[] record = readRecord(in);
				if (record[0] == 0x17)
					writeRecord(out, 0x17, Arrays.copyOfRange(record, 1, record.length));
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	/**
	 * Returns the record's type followed by its body.
	 */
	private static byte[] readRecord(DataInputStream in) throws IOException {
		byte[] header = new byte[5];
		in.readFully(header);
		int length = ((header[3] & 0xFF) << 8) | (header[4] & 0xFF);
		byte[] record = new byte[1 + length];
		record[0] = header[0];
		in.readFully(record, 1, length);
		return record;
	}

	private static void expect(byte[] record, int recordType, int firstByte) throws IOException {
		if (record[0] != recordType || record.length < 2 || record[1] != (byte) firstByte)
			throw new IOException("unexpected record of type " + record[0]);
	}

	private static void writeRecord(OutputStream out, int type, byte[] body) throws IOException {
		byte[] record = new byte[5 + body.length];
		record[0] = (byte) type;
		record[1] = 0x03;
		record[2] = 0x03;
		record[3] = (byte) (body.length >> 8);
		record[4] = (byte) body.length;
		System.arraycopy(body, 0, record, 5, body.length);
		out.write(record);
		out.flush();
	}

	private static void writeHandshake(OutputStream out, int type, byte[] body) throws IOException {
		byte[] message = new byte[4 + body.length];
		message[0] = (byte) type;
		message[1] = (byte) (body.length >> 16);
		message[2] = (byte) (body.length >> 8);
		message[3] = (byte) body.length;
		System.arraycopy(body, 0, message, 4, body.length);
		writeRecord(out, 0x16, message);
	}

	/** A certificate list that holds one made-up certificate of 64 bytes. */
	private static byte[] certificate() {
		byte[] list = new byte[3 + 3 + 64];
		random.nextBytes(list);
		list[0] = 0;
		list[1] = 0;
		list[2] = 3 + 64;
		list[3] = 0;
		list[4] = 0;
		list[5] = 64;
		return list;
	}

	/** ECDHE parameters on secp256r1 with a made-up point and no signature. */
	private static byte[] keyExchange() {
		byte[] params = new byte[4 + 65];
		random.nextBytes(params);
		params[0] = 0x03;
		params[1] = 0x00;
		params[2] = 0x17;
		params[3] = 65;
		params[4] = 0x04;
		return params;
	}
}
