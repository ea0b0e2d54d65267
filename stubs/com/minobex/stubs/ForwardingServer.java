/*
 * Binds only to the loopback address, reads each accepted link on its own daemon thread until the
 * link closes, and sends nothing back.
 */
package com.minobex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the forwarding server that NotifyService sends the pen's points to: it accepts
 * the link on this machine and writes down every line it gets, as it came, in a list and, when
 * given one, a file.
 */
public class ForwardingServer implements AutoCloseable {
    private final ServerSocket server;
    private final Path log;
    private final List<String> messages = new ArrayList<>();

    public ForwardingServer(int port, Path log) throws IOException {
        this.log = log;
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        server.setReuseAddress(true);
        Thread acceptor = new Thread(this::accept, "forwarding-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized List<String> messages() {
        return new ArrayList<>(messages);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                Thread reader = new Thread(() -> read(client), "forwarding-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (this) {
                    messages.add(line);
                }
                if (log != null) {
                    Files.write(log, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
