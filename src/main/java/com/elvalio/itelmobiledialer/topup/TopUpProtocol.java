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

	public static LoginResponse parseCountryListResponse(byte data[]) {
		LoginResponse response = new LoginResponse();
		Log.v(TAG, "processTopupCountryListResponse");
		int i = messageLength(data);
		// each field: 2-byte type, 2-byte length, then the value
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}
			if (k == 770) {
				response.password = new String(copyBytes(data,
						j + 4, l));
				Log.i(TAG, "Password received");
			} else if (k == 775 && l >= 2) {
				int i1 = ProtocolMessage.readUnsignedShort(data, j + 4);
				String s1 = new String(copyBytes(data, j + 4 + 2, l - 2));
				Log.i(TAG,
						(new StringBuilder("Country id : ")).append(i1)
								.append(" <-> Country Name : ").append(s1)
								.toString());
				response.countries.add(new TopUpItem(i1, s1));
			}
			j += l + 4;
		}

		return response;
	}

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

	public static void sendDialerTopupRequest(Socket socket, int amount,
			String topupId, String statusId, String statusType, String password) {
		Log.v(TAG, "sendDialerTopupRequest ");
		ProtocolMessage message = new ProtocolMessage(269);
		message.writeHeader();
		message.addIntParam(802, amount);
		message.addStringParam(773, topupId);
		message.addStringParam(774, statusId);
		message.addStringParam(769, statusType);
		message.addStringParam(770, md5BigInteger(password));
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}
	}

	public static void sendTopupCountryListRequest(Socket socket,
			String password) {
		Log.v(TAG, "sendTopupCountryListRequest ");
		ProtocolMessage message = new ProtocolMessage(266);
		message.writeHeader();
		message.addStringParam(769, password);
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

	public static void sendTopupAmountRequest(Socket socket, String operatorId,
			int topupIndex, int amount, String statusType, String password) {
		Log.v(TAG, "sendTopupAmountRequest ");
		ProtocolMessage message = new ProtocolMessage(268);
		message.writeHeader();
		message.addStringParam(774, operatorId);
		message.addIntParam(802, topupIndex);
		message.addIntParam(803, amount);
		message.addStringParam(769, statusType);
		message.addStringParam(770, md5BigInteger(password));
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "while writing socket closed!!");
		}
	}

	public static void sendTopupOperatorListRequest(Socket socket,
			String password, int id, String statusType) {
		Log.v(TAG, "sendTopupOperatorListRequest ");
		ProtocolMessage message = new ProtocolMessage(267);
		message.writeHeader();
		message.addStringParam(769, statusType);
		message.addStringParam(770, md5BigInteger(password));
		message.addIntParam(799, id);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(message.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Socket closed", "while writing socket closed!!");
		}
	}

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
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "while writing socket closed!!");
		return;
	}

	public static void sendCheckTopupStatusRequest(Socket socket,
			String str[], String acctStatus) {
		Log.v(TAG, "sendCheckTopupStatusRequest " + Arrays.toString(str));
		ProtocolMessage message = new ProtocolMessage(270);
		message.writeHeader();
		int i = 0;
		do {
			if (i >= str.length) {
				message.addStringParam(769, acctStatus);
				try {
					socket.getOutputStream().write(
							ProtocolMessage.trimToLength(message.getBytes()));
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "while writing socket closed!!");
				}
				return;
			}
			message.addStringParam(784, str[i]);
			i++;
		} while (true);
	}

	private static byte[] copyBytes(byte data[], int i, int l) {
		byte copy[] = new byte[l];
		for (int j = 0; j < l; j++) {
			copy[j] = data[i++];
		}

		return copy;
	}

	private static int messageLength(byte data[]) {
		if (data == null || data.length < 4) {
			return 0;
		}
		return Math.min(ProtocolMessage.readUnsignedShort(data, 2), data.length);
	}

	public static OperatorListResponse parseOperatorListResponse(byte data[]) {
		Log.v(TAG, "processTopupOperatorListResponse");
		OperatorListResponse dresp = new OperatorListResponse();
		ArrayList<TopUpItem> topUpList = new ArrayList<>();
		int i = messageLength(data);
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}

			if (k == 776) {
				dresp.currency = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Currency : ")).append(dresp.currency)
								.toString());
			} else if (k == 772 && l >= 2) {
				// top ups that follow belong to this operator
				topUpList = new ArrayList<>();
				int resp = ProtocolMessage.readUnsignedShort(data, j + 4);
				String s = new String(copyBytes(data, j + 4 + 2, l - 2));

				Log.v(TAG, (new StringBuilder("Operator Name : ")).append(s)
						.toString());
				dresp.operators.add(new TopUpItem(resp, s));
				dresp.operatorTopUps.add(topUpList);
			} else if (k == 787 && l >= 2) {
				int resp = ProtocolMessage.readUnsignedShort(data, j + 4);
				String s = new String(copyBytes(data, j + 4 + 2, l - 2));

				Log.v(TAG, (new StringBuilder("TopUp Name : ")).append(s)
						.toString());
				topUpList.add(new TopUpItem(resp, s));
			}
			j += l + 4;
		}
		return dresp;
	}

	private static String md5BigInteger(String s) {
		String s1;
		MessageDigest messageDigest;
		s1 = null;
		if (s == null) {
			return s1;
		}
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(s.getBytes());
			BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
			s1 = bigInteger.toString(16);
			// toString drops leading zeros: pad to the digest's 32 hex digits
			while (s1.length() < 32) {
				s1 = (new StringBuilder("0")).append(s1).toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return s1;
	}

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

	public static AmountResponse parseTopupAmountResponse(byte data[]) {
		Log.v(TAG, "processTopupAmountResponse");
		AmountResponse resp = new AmountResponse();
		int i = messageLength(data);
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}
			if (k == 800) {
				resp.balanceStatus = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Balance Status : ")).append(
								resp.balanceStatus).toString());
			} else if (k == 795) {
				resp.statusMessage = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								resp.statusMessage).toString());
			} else if (k == 778) {
				resp.orgCost = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Org cost : ")).append(resp.orgCost)
								.toString());
			} else if (k == 774) {
				resp.topUpAmount = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Top up Amount : "))
								.append(resp.topUpAmount).toString());
			} else if (k == 804) {
				resp.systemCurrency = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("System Currency : ")).append(
								resp.systemCurrency).toString());
			}
			j += l + 4;
		}
		return resp;
	}

	public static TopUpStatus parseDialerTopupResponse(byte data[]) {
		Log.v(TAG, "processDialerTopupResponse");
		TopUpStatus status = new TopUpStatus();
		int i = messageLength(data);
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}
			if (k == 784) {
				status.topUpId = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Top up ID : ")).append(
								status.topUpId).toString());

			} else if (k == 791) {
				status.statusId = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status id : ")).append(
								status.statusId).toString());
			} else if (k == 798) {
				status.statusType = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status Type : ")).append(
								status.statusType).toString());
			} else if (k == 795) {
				status.statusMessage = new String(copyBytes(data, j + 4, l));

				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								status.statusMessage).toString());

			}
			j += l + 4;
		}
		return status;
	}

	public static ArrayList<TopUpStatus> parseCheckTopupStatusResponse(byte data[]) {
		Log.v(TAG, "processCheckTopupStatusResponse");
		ArrayList<TopUpStatus> statusList = new ArrayList<>();
		TopUpStatus resp = new TopUpStatus();
		int i = messageLength(data);
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}
			if (k == 784) {
				resp = new TopUpStatus();
				resp.topUpId = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Top up ID : ")).append(
								resp.topUpId).toString());

			} else if (k == 791) {
				resp.statusId = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status id : ")).append(
								resp.statusId).toString());
			} else if (k == 798) {
				resp.statusType = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status Type : ")).append(
								resp.statusType).toString());
			} else if (k == 795) {
				// the status message closes one status entry
				resp.statusMessage = new String(copyBytes(data, j + 4, l));
				Log.v(TAG,
						(new StringBuilder("Status Message : ")).append(
								resp.statusMessage).toString());
				statusList.add(resp);
			}
			j += l + 4;
		}

		return statusList;
	}

	public static String parseLoginChallengeRequest(byte data[]) {
		String userPassword = "";
		Log.v(TAG, "processLoginChallengeRequest");
		int i = messageLength(data);
		for (int j = 4; j + 4 <= i;) {
			int k = ProtocolMessage.readUnsignedShort(data, j);
			int l = ProtocolMessage.readUnsignedShort(data, j + 2);
			if (j + 4 + l > i) {
				break;
			}
			if (k == 770) {
				userPassword = new String(copyBytes(data, j + 4, l));
				Log.v(TAG, "Password received");
			}
			j += l + 4;
		}

		return userPassword;
	}

}
