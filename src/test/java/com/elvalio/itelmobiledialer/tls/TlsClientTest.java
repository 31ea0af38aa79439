package com.elvalio.itelmobiledialer.tls;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import stubs.SwitchStub;

/**
 * Runs TlsClient over loopback against SwitchStub or a hand-built peer; port 0 lets the system
 * choose a free port.
 */
public class TlsClientTest {

    @Test
    public void handshakeThenRecordsGoBothWays() throws IOException {
        try (ServerSocket switchStub = SwitchStub.start(0)) {
            TlsClient client = new TlsClient();
            client.connect(new InetSocketAddress("127.0.0.1", switchStub.getLocalPort()));
            byte[] data = "REGISTER 5550100".getBytes(StandardCharsets.US_ASCII);
            // SwitchStub echoes each application-data record, so the read gives back exactly the
            // bytes written.
            client.writeData(data, 0, data.length);
            byte[] record = new byte[64];
            assertEquals(data.length, client.readRecord(record));
            assertArrayEquals(data, Arrays.copyOf(record, data.length));
            client.writeData(data, 0, data.length);
            // The 16-byte echo of "REGISTER 5550100" does not fit an 8-byte buffer; the read must
            // fail rather than truncate.
            assertThrows(IOException.class, () -> client.readRecord(new byte[8]));
            client.close();
            assertTrue(client.isDisconnected());
        }
    }

    @Test
    public void peerThatNeverAnswersFailsTheHandshake() throws IOException {
        // The connection is accepted by the backlog, but nothing is ever sent back.
        try (ServerSocket silent = new ServerSocket(0)) {
            TlsClient client = new TlsClient();
            assertThrows(SocketException.class,
                    () -> client.connect(new InetSocketAddress("127.0.0.1", silent.getLocalPort())));
            // After a failed handshake, reads fail instead of blocking.
            assertThrows(IOException.class, () -> client.readRecord(new byte[4]));
        }
    }

    /** A peer that takes the client's hello, sends these bytes and closes. */
    private static ServerSocket peerSending(byte[] bytes) throws IOException {
        // Reads exactly one record, the hello, sized by header byte 4, so the reply goes out only
        // after the client has written.
        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = peer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[5];
                in.readFully(header);
                in.readFully(new byte[header[4]]);
                socket.getOutputStream().write(bytes);
            } catch (IOException e) {
                // the client has gone
            }
        }).start();
        return peer;
    }

    @Test
    public void peerThatClosesFailsTheHandshakeOrTheRead() throws IOException {
        // An alert record: type 0x15, length 2, level 2, description 40.
        try (ServerSocket alert = peerSending(new byte[]{0x15, 3, 3, 0, 2, 2, 40})) {
            assertThrows(SocketException.class,
                    () -> new TlsClient().connect(new InetSocketAddress("127.0.0.1", alert.getLocalPort())));
        }
        // change cipher spec and a 40-byte finished: the handshake completes, then the peer closes
        byte[] handshakeEnd = Arrays.copyOf(new byte[]{0x14, 3, 3, 0, 1, 1, 0x16, 3, 3, 0, 40, 0x14}, 6 + 5 + 40);
        try (ServerSocket peer = peerSending(handshakeEnd)) {
            TlsClient client = new TlsClient();
            client.connect(new InetSocketAddress("127.0.0.1", peer.getLocalPort()));
            assertThrows(IOException.class, () -> client.readRecord(new byte[64]));
        }
    }
}
