// Stand-in for the serial-port library's SerialPort (its native part is Android-only): opens the
// device node in Java and sets the line with the system's stty.
package com.example.x6.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class SerialPort {

    private final RandomAccessFile file;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /** Opens the device for reading and writing, raw 8N1 at baudrate; flags (open(2) flags) are not used here. */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        if (!device.exists()) {
            // RandomAccessFile would create it
            throw new FileNotFoundException(device + " (No such file or directory)");
        }
        file = new RandomAccessFile(device, "rw");
        try {
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate),
                    "raw", "-echo", "cs8", "-parenb").redirectErrorStream(true).start();
            String out = new String(stty.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (stty.waitFor() != 0) {
                throw new IOException("Cannot set " + device + " to " + baudrate + " baud: " + out);
            }
        } catch (IOException | InterruptedException e) {
            file.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        inputStream = new FileInputStream(file.getFD());
        outputStream = new FileOutputStream(file.getFD());
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
            // already closed with its streams
        }
    }
}
