/*
 * Stand-in for the top-up server, which can't be had here. It speaks the top-up protocol of the
 * topup package (each message: 2-byte type, 2-byte total length, then fields of 2-byte type,
 * 2-byte length and the value) with its own code, holds one account and a small catalogue, and
 * answers from them. A top-up starts pending; the stand-in completes it, standing in for the
 * carrier, when its status is first asked. Start it by hand with
 * `java stubs/TopUpServerStub.java PORT USER PASSWORD BALANCE_IN_CENTS`; the tests start it with start().
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TopUpServerStub {

	/** An operator's service: its face amount in the country's currency, and its cost in cents. */
	record Service(int amount, int costCents) {}

	record Operator(int id, String name, Service... services) {}

	record Country(int id, String name, String currency, Operator... operators) {}

	/** A service with the country it is sold in. */
	record Offer(Country country, Service service) {}

	static final List<Country> CATALOGUE = List.of(
			new Country(1, "Bangladesh", "BDT",
					new Operator(11, "Alpha Telecom", new Service(100, 120), new Service(500, 600)),
					new Operator(12, "Beta Mobile", new Service(200, 240))),
			new Country(2, "Nigeria", "NGN",
					new Operator(21, "Gamma Cell", new Service(1000, 130), new Service(50000, 6500))));

	static final int PENDING = 0, COMPLETED = 1, FAILED = 2;
	static final String[] STATUS_TYPES = {"PENDING", "COMPLETED", "FAILED"};

	private final String user;
	private final String password;
	private int balanceCents;
	private int nextTopUpId = 1001;
	private final Map<String, Integer> topUpStatus = new HashMap<>();
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this::accept);

	public static void main(String[] args) throws IOException {
		TopUpServerStub stub = start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("top-up server stand-in listening on port " + stub.port());
	}

	/**
	 * Listens on the port (0 for any free one) and serves each session in its own thread.
	 */
	public static TopUpServerStub start(int port, String user, String password, int balanceCents) throws IOException {
		TopUpServerStub stub = new TopUpServerStub(new ServerSocket(port), user, password, balanceCents);
		stub.acceptor.start();
		return stub;
	}

	private TopUpServerStub(ServerSocket server, String user, String password, int balanceCents) {
		this.server = server;
		this.user = user;
		this.password = password;
		this.balanceCents = balanceCents;
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized int balanceCents() {
		return balanceCents;
	}

	/** Stops listening: returns once the port refuses connections. */
	public void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One message as read off the wire: its type and its fields in order. */
	static final class Message {
		final int type;
		final List<Integer> fieldTypes = new ArrayList<>();
		final List<byte[]> values = new ArrayList<>();

		Message(int type) {
			this.type = type;
		}

		String text(int fieldType) {
			int i = fieldTypes.indexOf(fieldType);
			return i < 0 ? "" : new String(values.get(i), StandardCharsets.ISO_8859_1);
		}

		int number(int fieldType) {
			int i = fieldTypes.indexOf(fieldType);
			return i < 0 ? -1 : ((values.get(i)[0] & 0xFF) << 8) | (values.get(i)[1] & 0xFF);
		}

		List<String> texts(int fieldType) {
			List<String> all = new ArrayList<>();
			for (int i = 0; i < fieldTypes.size(); i++)
				if (fieldTypes.get(i) == fieldType)
					all.add(new String(values.get(i), StandardCharsets.ISO_8859_1));
			return all;
		}
	}

	/** Builds a message to send. */
	static final class Reply {
		private final ByteArrayOutputStream fields = new ByteArrayOutputStream();
		private final int type;

		Reply(int type) {
			this.type = type;
		}

		Reply add(int fieldType, byte[] value) {
			fields.write(fieldType >> 8);
			fields.write(fieldType);
			fields.write(value.length >> 8);
			fields.write(value.length);
			fields.writeBytes(value);
			return this;
		}

		Reply add(int fieldType, String value) {
			return add(fieldType, value.getBytes(StandardCharsets.ISO_8859_1));
		}

		/** An item: its 2-byte id, then its name. */
		Reply add(int fieldType, int id, String name) {
			byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
			byte[] value = new byte[2 + nameBytes.length];
			value[0] = (byte) (id >> 8);
			value[1] = (byte) id;
			System.arraycopy(nameBytes, 0, value, 2, nameBytes.length);
			return add(fieldType, value);
		}

		void send(OutputStream out) throws IOException {
			int length = 4 + fields.size();
			out.write(new byte[]{(byte) (type >> 8), (byte) type, (byte) (length >> 8), (byte) length});
			fields.writeTo(out);
			out.flush();
		}
	}

	static Message read(DataInputStream in) throws IOException {
		int type = in.readUnsignedShort();
		int length = in.readUnsignedShort();
		byte[] body = new byte[length - 4];
		in.readFully(body);
		Message message = new Message(type);
		for (int i = 0; i + 4 <= body.length; ) {
			int fieldType = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
			int fieldLength = ((body[i + 2] & 0xFF) << 8) | (body[i + 3] & 0xFF);
			message.fieldTypes.add(fieldType);
			message.values.add(Arrays.copyOfRange(body, i + 4, i + 4 + fieldLength));
			i += 4 + fieldLength;
		}
		return message;
	}

	/** The MD5 digest as 32 hex digits. */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String money(int cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	private void serve(Socket client) {
		String nonce = "";
		boolean loggedIn = false;
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				Message request = read(in);
				boolean passwordGiven = md5(password).equals(request.text(770)) && user.equals(request.text(769));
				switch (request.type) {
					case 266 -> {
						// the country list request draws the login challenge
						nonce = new BigInteger(64, new SecureRandom()).toString(16);
						new Reply(271).add(770, nonce).send(out);
					}
					case 527 -> {
						String expected = md5(nonce + user + password);
						loggedIn = expected.equals(request.text(770));
						Reply reply = new Reply(522);
						if (loggedIn) {
							reply.add(770, expected);
							for (Country country : CATALOGUE)
								reply.add(775, country.id(), country.name());
						}
						reply.send(out);
					}
					case 267 -> {
						Reply reply = new Reply(523);
						for (Country country : CATALOGUE)
							if (loggedIn && passwordGiven && country.id() == request.number(799)) {
								reply.add(776, country.currency());
								for (Operator operator : country.operators()) {
									reply.add(772, operator.id(), operator.name());
									for (Service service : operator.services())
										reply.add(787, service.amount(), service.amount() + " " + country.currency());
								}
							}
						reply.send(out);
					}
					case 268 -> amount(request, loggedIn && passwordGiven).send(out);
					case 269 -> topUp(request, loggedIn && passwordGiven).send(out);
					case 270 -> {
						Reply reply = new Reply(526);
						for (String id : request.texts(784)) {
							int status = loggedIn && user.equals(request.text(769)) ? completeOnFirstAsk(id) : FAILED;
							reply.add(784, id).add(791, String.valueOf(status)).add(798, STATUS_TYPES[status])
									.add(795, status == FAILED ? "Unknown top-up" : "Top-up " + STATUS_TYPES[status].toLowerCase());
						}
						reply.send(out);
					}
					case 258 -> {
						if (user.equals(request.text(769)) && md5(nonce + user + password).equals(request.text(770)))
							return;
					}
					default -> { }
				}
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	private Offer find(String operatorId, int serviceIndex) {
		for (Country country : CATALOGUE)
			for (Operator operator : country.operators())
				if (String.valueOf(operator.id()).equals(operatorId) && serviceIndex >= 0 && serviceIndex < operator.services().length)
					return new Offer(country, operator.services()[serviceIndex]);
		return null;
	}

	private synchronized Reply amount(Message request, boolean allowed) {
		Offer found = find(request.text(774), request.number(802));
		Reply reply = new Reply(524);
		if (!allowed || found == null || found.service().amount() != request.number(803))
			return reply.add(800, "2").add(795, "Unknown top-up");
		Service service = found.service();
		boolean covered = service.costCents() <= balanceCents;
		return reply.add(800, covered ? "0" : "1").add(795, covered ? "OK" : "Insufficient balance")
				.add(778, money(service.costCents())).add(774, service.amount() + " " + found.country().currency())
				.add(804, "USD");
	}

	private synchronized Reply topUp(Message request, boolean allowed) {
		// 802 holds the service's place in its operator's list, 774 the operator, 773 the number
		Offer found = find(request.text(774), request.number(802));
		String id = String.valueOf(nextTopUpId++);
		int status = FAILED;
		if (allowed && found != null && !request.text(773).isEmpty() && found.service().costCents() <= balanceCents) {
			balanceCents -= found.service().costCents();
			status = PENDING;
		}
		topUpStatus.put(id, status);
		return new Reply(525).add(784, id).add(791, String.valueOf(status)).add(798, STATUS_TYPES[status])
				.add(795, status == PENDING ? "Top-up " + id + " sent" : "Top-up failed");
	}

	private synchronized int completeOnFirstAsk(String id) {
		Integer status = topUpStatus.get(id);
		if (status == null)
			return FAILED;
		if (status == PENDING)
			topUpStatus.put(id, COMPLETED);
		return topUpStatus.get(id);
	}
}
