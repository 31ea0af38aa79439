package com.elvalio.itelmobiledialer.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Random;

public final class TlsClient {
	private Socket socket;
	private boolean handshakeComplete;

	private void performHandshake() throws SocketException {
		try {
			socket.setSoTimeout(5000);
			TlsUtil.sendClientHello(socket.getOutputStream());
			int counter = 0;
			byte[] headerBuffer = new byte[10];
			boolean changeCipher = false;

			while(socket.getInputStream().read(headerBuffer, 0, 5) == 5) {
				if (headerBuffer[0] == 0x16) {
					// handshake
					int recordLength = ((headerBuffer[3] << 8) & 0xFF00) | (headerBuffer[4] & 0xFF);
					if (recordLength == 0) {
						continue;
					}
					byte[] recordBuffer = new byte[recordLength + 10];
					counter = 0;
					while (counter < recordLength) {
						counter += socket.getInputStream().read(recordBuffer, counter, recordLength - counter);
					}

					// got the whole record
					if (counter == recordLength) {
						if (recordBuffer[0] == 2) {
							// server hello
							continue;
						} else if (recordBuffer[0] == 11) {
							// server certificate
							continue;
						} else if (recordBuffer[0] == 12) {
							// server key exchange
							continue;
						} else if (recordBuffer[0] == 14) {
							// server hello done

							// write client key exchange and change cipher and
							// finished

							// send client key exchange
							Random rand = new SecureRandom();

							byte[] clientKeyEx = new byte[1500];
							int idx = 0;

							clientKeyEx[idx++] = 0x16;
							// record type handshake

							clientKeyEx[idx++] = 0x03;
							clientKeyEx[idx++] = 0x03;
							// record version tls 1.2

							clientKeyEx[idx++] = 0x00;
							clientKeyEx[idx++] = 0x00;
							// lenght will be set later

							clientKeyEx[idx++] = 0x10;
							// client key exchange

							clientKeyEx[idx++] = 0x00;
							clientKeyEx[idx++] = 0x00;
							clientKeyEx[idx++] = 0x00;
							// handshake message length, set later
							int publicKeyLength = 0x41;
							clientKeyEx[idx++] = (byte) publicKeyLength;
							for (int i = 0; i < publicKeyLength; i++) {
								clientKeyEx[idx++] = (byte) rand.nextInt(256);
							}

							int totalBytesInRecord = idx - 5;
							clientKeyEx[3] = (byte) ((totalBytesInRecord >> 8) & 0xFF);
							clientKeyEx[4] = (byte) (totalBytesInRecord & 0xFF);
							totalBytesInRecord = idx - 9;
							clientKeyEx[7] = (byte) ((totalBytesInRecord >> 8) & 0xFF);
							clientKeyEx[8] = (byte) (totalBytesInRecord & 0xFF);

							byte[] tempKeyEx = new byte[idx];
							System.arraycopy(clientKeyEx, 0, tempKeyEx, 0, idx);

							byte[] change_ciphersuite = new byte[1500];

							idx = 0;

							change_ciphersuite[idx++] = 0x14;
							change_ciphersuite[idx++] = 0x03;
							change_ciphersuite[idx++] = 0x03;
							change_ciphersuite[idx++] = 0x00;
							change_ciphersuite[idx++] = 0x01;
							change_ciphersuite[idx++] = 0x01;

							byte[] tempchange_ciphersuite = new byte[6];

							System.arraycopy(change_ciphersuite, 0, tempchange_ciphersuite, 0, 6);

							byte[] finished = TlsUtil.buildFinished();

							byte[] sendHandShake = new byte[3000];
							System.arraycopy(tempKeyEx, 0, sendHandShake, 0, tempKeyEx.length);
							System.arraycopy(tempchange_ciphersuite, 0, sendHandShake, tempKeyEx.length,
									tempchange_ciphersuite.length);
							System.arraycopy(finished, 0, sendHandShake, tempKeyEx.length + tempchange_ciphersuite.length,
									finished.length);

							
							socket.getOutputStream().write(sendHandShake, 0,
									tempKeyEx.length + tempchange_ciphersuite.length + finished.length);
							
							socket.getOutputStream().flush();
							continue;
						}

						// after the server's change cipher spec, a 40-byte handshake
						// record is taken as its finished message
						if (changeCipher && recordLength == 40) {
							handshakeComplete = true;
							break;
						}
					}
				} else if (headerBuffer[0] == 0x17) {
					// app data
					int recordLength = ((headerBuffer[3] << 8) & 0xFF00) | (headerBuffer[4] & 0xFF);
					byte[] recordBuffer = new byte[recordLength + 10];
					counter = 0;
					while (counter < recordLength) {
						counter += socket.getInputStream().read(recordBuffer, counter, recordLength - counter);
					}
				} else if (headerBuffer[0] == 0x14) {
					// change cipher spec
					int recordLength = ((headerBuffer[3] << 8) & 0xFF00) | (headerBuffer[4] & 0xFF);
					byte[] recordBuffer = new byte[recordLength + 10];
					counter = 0;
					while (counter < recordLength) {
						counter += socket.getInputStream().read(recordBuffer, counter, recordLength - counter);
					}
					if (counter == recordLength && recordBuffer[0] == 1) {
						changeCipher = true;
					}
				}
			}

			// the loop also ends when the peer closes or sends a short header
			if (!handshakeComplete) {
				throw new EOFException("Connection closed before the handshake finished");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new SocketException(
					String.format("Handshaking failed due to timeout of %d sec.", socket.getSoTimeout()));
		}
	}

	public int readRecord(byte[] inputData) throws IOException {
		if (inputData.length < 5) {
			throw new IOException("Read Length too short. Length can not be less than 5");
		}

		try {
			int offset = 0;
			InputStream inputStream = socket.getInputStream();
			if (inputStream.read(inputData, 0, 5) != 5) {
				throw new EOFException("Record header not read");
			}

			// inputData[3] and inputData[4] contain the length of the record
			// excluding the first 5 bytes of header
			int recordLength = ((inputData[3] << 8) & 0xFF00) | (inputData[4] & 0x00FF);
			if (recordLength > inputData.length) {
				throw new IOException("Record of " + recordLength + " bytes is longer than the buffer");
			}
			while (offset < recordLength) {
				int read = inputStream.read(inputData, offset, recordLength - offset);
				if (read < 0) {
					throw new EOFException("Connection closed in the middle of a record");
				}
				offset += read;
			}

			return offset;
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException("SocketTimeoutException reading data from: " + socket.getRemoteSocketAddress() + 
					" LocalPort: " + socket.getLocalPort() + " Message: " + e.getMessage());
		} catch (IOException e) {
			throw new IOException("IOException reading data from: " + socket.getRemoteSocketAddress() + 
					" LocalPort: " + socket.getLocalPort() + " Message: " + e.getMessage());
		}
	}

	public String getRemoteAddress() {
		return socket.getRemoteSocketAddress().toString();
	}
	
	public void setReadTimeout(int timeout) throws SocketException{
		socket.setSoTimeout(timeout);
	}
	
	public void connect(InetSocketAddress inetAddress) throws IOException {
		socket = new Socket();
		socket.connect(inetAddress, 10000);
		if (!socket.getTcpNoDelay()) {
			socket.setTcpNoDelay(true);
		}
		
		socket.setKeepAlive(true);
		handshakeComplete = false;
		performHandshake();
	}

	public void writeData(byte[] data, int off, int len) throws IOException {

		OutputStream outputStream = socket.getOutputStream();

		byte[] sendTemp = new byte[len + 5];
		int index = 0;

		sendTemp[index++] = 0x17;
		sendTemp[index++] = 0x03;
		sendTemp[index++] = 0x03;
		sendTemp[index++] = (byte) ((len >> 8) & 0xFF);
		sendTemp[index++] = (byte) (len & 0xFF);

		for (int i = off; i < off + len; i++) {
			sendTemp[index++] = data[i];
		}

		outputStream.write(sendTemp, 0, index);

		outputStream.flush();

	}

	public boolean isDisconnected() {
		if (socket == null || socket.isClosed() || !socket.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void close() throws IOException {
		socket.close();
	}
}
