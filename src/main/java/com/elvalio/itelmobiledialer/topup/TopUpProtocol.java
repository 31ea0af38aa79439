/*
 * Encodes requests to and decodes responses from the top-up server using ProtocolMessage's layout.
 * Each send method creates a message with a request type, calls writeHeader, adds fields in a
 * fixed order and writes the bytes trimmed to the message length, logging write errors instead of
 * throwing. Each parse method walks the fields after the 4-byte header up to messageLength, stops
 * at a field that would run past it, copies the values it knows into a result and skips the rest.
 * Passwords go out either as an MD5 hex string built here or exactly as the caller gives them.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class TopUpProtocol {
	private static String TAG = "TopUpEngine";

	/**
	 * Field 770 fills the password and each 775 field adds a country; with no matching fields the
	 * response keeps what LoginResponse's constructor set.
	 */
	public static LoginResponse parseCountryListResponse(byte data[]) {
		LoginResponse response = new LoginResponse();
		Log.v(TAG, "processTopupCountryListResponse");
		int length = messageLength(data);
		// each field: 2-byte type, 2-byte length, then the value
		for (int offset = 4; offset + 4 <= length;) {
			// A field at offset 4 with length 8 has its type and length in bytes 4-7, its value in
			// bytes 8-15, and the next field starts at 16.
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			// Stopping here keeps copyBytes inside the message, so a truncated last field is
			// dropped rather than read past the end.
			if (offset + 4 + fieldLength > length) {
				break;
			}
			if (fieldType == 770) {
				response.password = new String(copyBytes(data,
						offset + 4, fieldLength));
				Log.i(TAG, "Password received");
			} else if (fieldType == 775 && fieldLength >= 2) {
				// A country value is a 2-byte id followed by the name; the length check above
				// keeps fieldLength - 2 from going negative.
				int countryId = ProtocolMessage.readUnsignedShort(data, offset + 4);
				String countryName = new String(copyBytes(data, offset + 4 + 2, fieldLength - 2));
				Log.i(TAG,
						(new StringBuilder("Country id : ")).append(countryId)
								.append(" <-> Country Name : ").append(countryName)
								.toString());
				response.countries.add(new TopUpItem(countryId, countryName));
			}
			offset += fieldLength + 4;
		}

		return response;
	}

	/**
	 * Hex-encodes the MD5 of the string's default-charset bytes, two lowercase digits per byte so
	 * leading zeros stay (0x0a becomes "0a"); the result has 32 characters, or is null if MD5 is
	 * unavailable.
	 */
	public static String md5Hex(String s) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(s.getBytes());
			byte digest[] = messageDigest.digest();
			int j = digest.length;
			StringBuilder stringBuilder = new StringBuilder(j << 1);
			for (int i = 0; i < j; i++) {
				stringBuilder.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
				stringBuilder.append(Character.forDigit(digest[i] & 0xf, 16));
			}
			return stringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The password is hashed with md5BigInteger before sending, while the user name goes as plain
	 * text.
	 */
	public static void sendDialerTopupRequest(Socket socket, int topupIndex,
			String mobileNumber, String operatorId, String userName, String password) {
		Log.v(TAG, "sendDialerTopupRequest ");
		ProtocolMessage message = new ProtocolMessage(269);
		message.writeHeader();
		message.addIntParam(802, topupIndex);
		message.addStringParam(773, mobileNumber);
		message.addStringParam(774, operatorId);
		message.addStringParam(769, userName);
		message.addStringParam(770, md5BigInteger(password));
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}
	}

	/**
	 * Carries only the user name; the trimmed bytes are also logged as a string before the write.
	 */
	public static void sendTopupCountryListRequest(Socket socket,
			String userName) {
		Log.v(TAG, "sendTopupCountryListRequest ");
		ProtocolMessage message = new ProtocolMessage(266);
		message.writeHeader();
		message.addStringParam(769, userName);
		try {
			Log.v(TAG, new String(ProtocolMessage.trimToLength(message
					.getBytes())));
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}

	}

	/**
	 * Index and amount are int fields, so only their low 16 bits are sent; the password is hashed
	 * with md5BigInteger.
	 */
	public static void sendTopupAmountRequest(Socket socket, String operatorId,
			int topupIndex, int amount, String userName, String password) {
		Log.v(TAG, "sendTopupAmountRequest ");
		ProtocolMessage message = new ProtocolMessage(268);
		message.writeHeader();
		message.addStringParam(774, operatorId);
		message.addIntParam(802, topupIndex);
		message.addIntParam(803, amount);
		message.addStringParam(769, userName);
		message.addStringParam(770, md5BigInteger(password));
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}
	}

	/**
	 * The country id goes as a 16-bit int after the user name and the hashed password.
	 */
	public static void sendTopupOperatorListRequest(Socket socket,
			String password, int countryId, String userName) {
		Log.v(TAG, "sendTopupOperatorListRequest ");
		ProtocolMessage message = new ProtocolMessage(267);
		message.writeHeader();
		message.addStringParam(769, userName);
		message.addStringParam(770, md5BigInteger(password));
		message.addIntParam(799, countryId);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Socket closed", "while writing socket closed!!");
		}
	}

	/**
	 * The password is sent as given; StatusRequestRunnable passes an md5Hex challenge hash here.
	 */
	public static void sendLogoutRequest(java.net.Socket socket,
			String userName, String password) {
		Log.v(TAG, "sendLogoutRequest ");
		ProtocolMessage message = new ProtocolMessage(258);
		message.writeHeader();
		message.addStringParam(769, userName);
		message.addStringParam(770, password);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
			// A successful write returns here, so the error log below runs only after an
			// exception.
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "while writing socket closed!!");
		return;
	}

	/**
	 * Adds one 784 field per id, then the user name; an empty array gives a message holding just
	 * the user name.
	 */
	public static void sendCheckTopupStatusRequest(Socket socket,
			String topUpIds[], String userName) {
		Log.v(TAG, "sendCheckTopupStatusRequest " + Arrays.toString(topUpIds));
		ProtocolMessage message = new ProtocolMessage(270);
		message.writeHeader();
		int i = 0;
		do {
			if (i >= topUpIds.length) {
				message.addStringParam(769, userName);
				try {
					socket.getOutputStream().write(
							ProtocolMessage.trimToLength(message.getBytes()));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "while writing socket closed!!");
				}
				return;
			}
			message.addStringParam(784, topUpIds[i]);
			i++;
		} while (true);
	}

	/**
	 * Copies length bytes starting at offset; callers check the bounds first, since reading past
	 * the array throws.
	 */
	private static byte[] copyBytes(byte data[], int offset, int length) {
		byte copy[] = new byte[length];
		for (int j = 0; j < length; j++) {
			copy[j] = data[offset++];
		}

		return copy;
	}

	/**
	 * Caps the declared length at the array size, so a 100-byte array claiming 300 bytes is parsed
	 * as 100, and a null or shorter-than-header array counts as 0 so no field is read.
	 */
	private static int messageLength(byte data[]) {
		if (data == null || data.length < 4) {
			return 0;
		}
		return Math.min(ProtocolMessage.readUnsignedShort(data, 2), data.length);
	}

	/**
	 * Field 776 sets the currency, 772 starts a new operator and 787 adds a top up to the most
	 * recent operator.
	 */
	public static OperatorListResponse parseOperatorListResponse(byte data[]) {
		Log.v(TAG, "processTopupOperatorListResponse");
		OperatorListResponse response = new OperatorListResponse();
		ArrayList<TopUpItem> topUpList = new ArrayList<>();
		int length = messageLength(data);
		for (int offset = 4; offset + 4 <= length;) {
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			if (offset + 4 + fieldLength > length) {
				break;
			}

			if (fieldType == 776) {
				response.currency = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Currency : ")).append(response.currency)
								.toString());
			} else if (fieldType == 772 && fieldLength >= 2) {
				// top ups that follow belong to this operator
				topUpList = new ArrayList<>();
				int id = ProtocolMessage.readUnsignedShort(data, offset + 4);
				String name = new String(copyBytes(data, offset + 4 + 2, fieldLength - 2));

				Log.v(TAG, (new StringBuilder("Operator Name : ")).append(name)
						.toString());
				response.operators.add(new TopUpItem(id, name));
				// The same list object sits in operatorTopUps and in topUpList, so 787 fields that
				// follow land under this operator.
				response.operatorTopUps.add(topUpList);
			} else if (fieldType == 787 && fieldLength >= 2) {
				int id = ProtocolMessage.readUnsignedShort(data, offset + 4);
				String name = new String(copyBytes(data, offset + 4 + 2, fieldLength - 2));

				Log.v(TAG, (new StringBuilder("TopUp Name : ")).append(name)
						.toString());
				// Top ups seen before any operator field go into the initial list, which is never
				// added to the response.
				topUpList.add(new TopUpItem(id, name));
			}
			offset += fieldLength + 4;
		}
		return response;
	}

	/**
	 * Returns null for null input or when MD5 is unavailable; otherwise the same 32 lowercase hex
	 * digits md5Hex would give.
	 */
	private static String md5BigInteger(String s) {
		String hex;
		MessageDigest messageDigest;
		hex = null;
		if (s == null) {
			return hex;
		}
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(s.getBytes());
			BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
			hex = bigInteger.toString(16);
			// toString drops leading zeros: pad to the digest's 32 hex digits
			while (hex.length() < 32) {
				// A digest starting with byte 0x0a gives 31 digits from BigInteger, so one "0" is
				// added.
				hex = "0" + hex;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hex;
	}

	/**
	 * Sends the challenge answer as given, with no hashing here.
	 */
	public static void sendLoginChallengeResponse(Socket socket,
			String userPassword) {
		Log.v(TAG, "sendLoginChallengeResponse ");
		ProtocolMessage message = new ProtocolMessage(527);
		message.writeHeader();
		message.addStringParam(770, userPassword);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}
	}

	/**
	 * Values are kept as text; when a field repeats the last one wins, and fields that never
	 * appear stay as AmountResponse's constructor set them.
	 */
	public static AmountResponse parseTopupAmountResponse(byte data[]) {
		Log.v(TAG, "processTopupAmountResponse");
		AmountResponse resp = new AmountResponse();
		int length = messageLength(data);
		for (int offset = 4; offset + 4 <= length;) {
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			if (offset + 4 + fieldLength > length) {
				break;
			}
			if (fieldType == 800) {
				resp.balanceStatus = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Balance Status : ")).append(
								resp.balanceStatus).toString());
			} else if (fieldType == 795) {
				resp.statusMessage = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								resp.statusMessage).toString());
			} else if (fieldType == 778) {
				resp.orgCost = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Org cost : ")).append(resp.orgCost)
								.toString());
			} else if (fieldType == 774) {
				resp.topUpAmount = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Top up Amount : "))
								.append(resp.topUpAmount).toString());
			} else if (fieldType == 804) {
				resp.systemCurrency = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("System Currency : ")).append(
								resp.systemCurrency).toString());
			}
			offset += fieldLength + 4;
		}
		return resp;
	}

	/**
	 * Reads a single status; unlike parseCheckTopupStatusResponse, a repeated field overwrites the
	 * earlier value instead of starting a new entry.
	 */
	public static TopUpStatus parseDialerTopupResponse(byte data[]) {
		Log.v(TAG, "processDialerTopupResponse");
		TopUpStatus status = new TopUpStatus();
		int length = messageLength(data);
		for (int offset = 4; offset + 4 <= length;) {
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			if (offset + 4 + fieldLength > length) {
				break;
			}
			if (fieldType == 784) {
				status.topUpId = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Top up ID : ")).append(
								status.topUpId).toString());

			} else if (fieldType == 791) {
				status.statusId = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status id : ")).append(
								status.statusId).toString());
			} else if (fieldType == 798) {
				status.statusType = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status Type : ")).append(
								status.statusType).toString());
			} else if (fieldType == 795) {
				status.statusMessage = new String(copyBytes(data, offset + 4, fieldLength));

				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								status.statusMessage).toString());

			}
			offset += fieldLength + 4;
		}
		return status;
	}

	/**
	 * Builds one TopUpStatus per 784 field and appends it when its 795 field arrives, so an entry
	 * without a status message is not returned.
	 */
	public static ArrayList<TopUpStatus> parseCheckTopupStatusResponse(byte data[]) {
		Log.v(TAG, "processCheckTopupStatusResponse");
		ArrayList<TopUpStatus> statusList = new ArrayList<>();
		// Holds fields seen before the first 784; it is returned only if a 795 field follows them.
		TopUpStatus resp = new TopUpStatus();
		int length = messageLength(data);
		for (int offset = 4; offset + 4 <= length;) {
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			if (offset + 4 + fieldLength > length) {
				break;
			}
			if (fieldType == 784) {
				resp = new TopUpStatus();
				resp.topUpId = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Top up ID : ")).append(
								resp.topUpId).toString());

			} else if (fieldType == 791) {
				resp.statusId = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status id : ")).append(
								resp.statusId).toString());
			} else if (fieldType == 798) {
				resp.statusType = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status Type : ")).append(
								resp.statusType).toString());
			} else if (fieldType == 795) {
				// the status message closes one status entry
				resp.statusMessage = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								resp.statusMessage).toString());
				statusList.add(resp);
			}
			offset += fieldLength + 4;
		}

		return statusList;
	}

	/**
	 * Returns the last 770 field's value, or an empty string when there is none or the data is
	 * null or shorter than 4 bytes.
	 */
	public static String parseLoginChallengeRequest(byte data[]) {
		String userPassword = "";
		Log.v(TAG, "processLoginChallengeRequest");
		int length = messageLength(data);
		for (int offset = 4; offset + 4 <= length;) {
			int fieldType = ProtocolMessage.readUnsignedShort(data, offset);
			int fieldLength = ProtocolMessage.readUnsignedShort(data, offset + 2);
			if (offset + 4 + fieldLength > length) {
				break;
			}
			if (fieldType == 770) {
				userPassword = new String(copyBytes(data, offset + 4, fieldLength));
				Log.v(TAG, "Password received");
			}
			offset += fieldLength + 4;
		}

		return userPassword;
	}

}
