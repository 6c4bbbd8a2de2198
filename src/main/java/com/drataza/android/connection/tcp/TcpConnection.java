/*
 * Sends raw bytes to a network printer. connect opens the socket, write collects bytes in memory,
 * and send pushes everything collected in one go and then empties the buffer. A failed connect
 * closes the half-opened socket and surfaces as EscPosConnectionException.
 */
package com.drataza.android.connection.tcp;

import com.drataza.android.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer on a raw TCP port: write buffers the bytes, send passes them on.
 */
public class TcpConnection {
    private static final int TIMEOUT_MS = 3000;

    private final String address;
    private final int port;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private Socket socket;
    private OutputStream outputStream;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public TcpConnection connect() throws EscPosConnectionException {
        try {
            socket = new Socket();
            // Gives up after TIMEOUT_MS (3 seconds) when the host does not answer.
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
            outputStream = socket.getOutputStream();
            // A new connection starts with nothing pending, so bytes written before it are
            // dropped.
            data.reset();
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to TCP device: " + e.getMessage());
        }
        return this;
    }

    public void write(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void send() throws EscPosConnectionException {
        if (outputStream == null) {
            throw new EscPosConnectionException("TCP device not connected");
        }
        try {
            // Example: a write of 3 bytes followed by a write of 5 bytes sends all 8 here
            // together. If writing fails, the reset below is skipped and the bytes stay for the
            // next send.
            data.writeTo(outputStream);
            outputStream.flush();
            data.reset();
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        outputStream = null;
    }
}
