package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The connection to the top-up server, shared by the top-up screens. A reader thread parses each
 * message that the server sends, keeps the result here and broadcasts the action that the screens
 * wait for.
 */
final class TopUpSession {
	private static final String TAG = "TopUpSession";

	// message types that the server sends: each answer is its request's type + 256
	static final int LOGIN_CHALLENGE = 271;
	/**
	 * Example: the country list request is 266, so its answer is 266 + 256 = 522. LOGIN_CHALLENGE
	 * is a server request, not an answer.
	 */
	static final int COUNTRY_LIST_RESPONSE = 266 + 256;
	static final int OPERATOR_LIST_RESPONSE = 267 + 256;
	static final int AMOUNT_RESPONSE = 268 + 256;
	static final int TOP_UP_RESPONSE = 269 + 256;
	static final int CHECK_STATUS_RESPONSE = 270 + 256;

	static final String ACTION_PREFIX = "com.elvalio.itelmobiledialer.topup.";

	/** Shown by the screen that waits for the server; each top-up screen makes sure one exists. */
	static ProgressDialog progressDialog;
	static String userName;
	static String password;

	private static TopUpSession instance;

	private final Context context;
	private Socket socket;

	/**
	 * The reader thread writes these fields, and the screens read them after its broadcast.
	 */
	String nonce = "";
	ArrayList<TopUpItem> countries = new ArrayList<>();
	OperatorListResponse operatorListResponse = new OperatorListResponse();
	AmountResponse amountResponse = new AmountResponse();
	TopUpStatus topUpStatus = new TopUpStatus();
	ArrayList<TopUpStatus> statusList = new ArrayList<>();

	private TopUpSession(Context context) {
		this.context = context;
	}

	/**
	 * The session of this application.
	 */
	static synchronized TopUpSession getInstance(Context context) {
		// Only the application context is kept, so no activity is held. A different application
		// context starts a new session.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new TopUpSession(context.getApplicationContext());
		}
		return instance;
	}

	synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	synchronized Socket getSocket() {
		return socket;
	}

	/**
	 * Connects to the top-up server named in the "MobileDialer" preferences ("topup_host",
	 * "topup_port"), with the account's "username" and "password", and starts the reader.
	 */
	synchronized void connect() {
		SharedPreferences preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		userName = preferences.getString("username", "");
		password = preferences.getString("password", "");
		try {
			Socket newSocket = new Socket();
			// The host defaults to localhost and the port to 7300 when they are unset. The connect
			// attempt gives up after 10000 ms.
			newSocket.connect(new InetSocketAddress(preferences.getString("topup_host", "localhost"),
					preferences.getInt("topup_port", 7300)), 10000);
			// socket is set only after the connect succeeded, so a failure leaves the previous
			// value in place.
			socket = newSocket;
			// The reader gets this socket rather than the field, so it ends when this socket
			// closes even if the field was replaced.
			new Thread(() -> read(newSocket), "TopUpReader").start();
		} catch (IOException e) {
			Log.e(TAG, "could not connect to the top-up server", e);
		}
	}

	synchronized void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing the socket makes the reader's next read throw, which ends its thread.
		socket = null;
	}

	private void read(Socket from) {
		try {
			DataInputStream in = new DataInputStream(from.getInputStream());
			while (true) {
				byte[] data = new byte[4];
				in.readFully(data);
				// Each message starts with a 2-byte type and a 2-byte total length that counts
				// those 4 bytes. For example, a length of 10 means 6 more bytes follow.
				int length = ProtocolMessage.readUnsignedShort(data, 2);
				// A length below 4 reads no more bytes, and the 4-byte header is still kept whole.
				byte[] message = new byte[Math.max(length, 4)];
				System.arraycopy(data, 0, message, 0, 4);
				in.readFully(message, 4, message.length - 4);
				handle(ProtocolMessage.readUnsignedShort(data, 0), message);
			}
		} catch (IOException e) {
			Log.i(TAG, "top-up connection closed");
		}
	}

	/**
	 * Runs on the reader thread. The screens pick up the stored result only after the broadcast.
	 */
	private void handle(int type, byte[] message) {
		String action;
		switch (type) {
			case LOGIN_CHALLENGE:
				nonce = TopUpProtocol.parseLoginChallengeRequest(message);
				// The challenge is answered at once with md5Hex of nonce + userName + password, in
				// that order, and nothing is broadcast.
				TopUpProtocol.sendLoginChallengeResponse(getSocket(), TopUpProtocol.md5Hex(nonce + userName + password));
				return;
			case COUNTRY_LIST_RESPONSE:
				// the server leaves out the password field when the login failed
				LoginResponse login = TopUpProtocol.parseCountryListResponse(message);
				// countries is replaced even when the login failed.
				countries = login.countries;
				action = login.password.isEmpty() ? "LOGIN_FAILED" : "TOP_UP_COUNTRY_LIST";
				break;
			case OPERATOR_LIST_RESPONSE:
				operatorListResponse = TopUpProtocol.parseOperatorListResponse(message);
				action = "TOP_UP_OPERATOR_LIST";
				break;
			case AMOUNT_RESPONSE:
				amountResponse = TopUpProtocol.parseTopupAmountResponse(message);
				action = "TOP_UP_AMOUNT";
				break;
			case TOP_UP_RESPONSE:
				topUpStatus = TopUpProtocol.parseDialerTopupResponse(message);
				action = "TOP_UP_RESPONSE";
				break;
			case CHECK_STATUS_RESPONSE:
				statusList = TopUpProtocol.parseCheckTopupStatusResponse(message);
				action = "TOP_UP_CHECK_STATUS";
				break;
			default:
				Log.w(TAG, "unknown message type " + type);
				return;
		}
		// There is one broadcast per stored answer, for example
		// com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PREFIX + action));
	}
}
