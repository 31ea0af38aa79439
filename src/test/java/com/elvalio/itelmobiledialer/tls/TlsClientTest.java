package com.elvalio.itelmobiledialer.tls;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import stubs.SwitchStub;

public class TlsClientTest {

    @Test
    public void handshakeThenRecordsGoBothWays() throws IOException {
        try (ServerSocket switchStub = SwitchStub.start(0)) {
            TlsClient client = new TlsClient();
            client.connect(new InetSocketAddress("127.0.0.1", switchStub.getLocalPort()));
            byte[] data = "REGISTER 5550100".getBytes(StandardCharsets.US_ASCII);
            client.writeData(data, 0, data.length);
            byte[] record = new byte[64];
            assertEquals(data.length, client.readRecord(record));
            assertArrayEquals(data, Arrays.copyOf(record, data.length));
            client.close();
            assertTrue(client.isDisconnected());
        }
    }

    @Test
    public void peerThatNeverAnswersFailsTheHandshake() throws IOException {
        try (ServerSocket silent = new ServerSocket(0)) {
            TlsClient client = new TlsClient();
            assertThrows(SocketException.class,
                    () -> client.connect(new InetSocketAddress("127.0.0.1", silent.getLocalPort())));
            assertThrows(IOException.class, () -> client.readRecord(new byte[4]));
        }
    }
}
