/*
 * Keeps one TCP connection to a host and port read from resources and writes text to it in UTF-8,
 * each message followed by a newline. Every socket operation runs on the single-thread executor
 * sender, so connects, sends and closes happen in the order they were submitted and socket and
 * writer are used only from that thread. Bound clients call LocalBinder's connect first and then
 * sendMessage; a message sent while no connection is open is logged and dropped, and a failed
 * write closes the connection.
 */
package com.minobex.blependemo;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Forwards the pen's points to the forwarding server (res/values/config.xml: notify_host,
 * notify_port), one message a line, the first line naming this client.
 */
public class NotifyService extends Service {
    private static final String TAG = "NotifyService_tag";
    private final LocalBinder binder = new LocalBinder();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private Socket socket;
    private Writer writer;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The close is queued behind any pending sends, so those are written before the socket
        // closes; after shutdown the executor runs what is queued but refuses new tasks with
        // RejectedExecutionException.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        sender.shutdown();
        super.onDestroy();
    }

    private void send(String text) {
        if (writer == null) {
            Log.d(TAG, "not connected, dropped: " + text);
            return;
        }
        try {
            // The flush after each message sends it at once rather than when the writer's buffer
            // fills.
            writer.write(text + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.d(TAG, "send failed: " + e);
            // After a failure writer is null, so later messages are dropped until connect runs
            // again.
            close();
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close failed: " + e);
        }
        // Both are cleared even when close threw, so send treats the connection as gone.
        socket = null;
        writer = null;
    }

    public class LocalBinder extends Binder {
        /** Opens the link to the forwarding server and announces this client by name. */
        public void connect(final String name) {
            // The resources are read on the caller's thread, before the task is queued.
            final String host = getString(R.string.notify_host);
            final int port = getResources().getInteger(R.integer.notify_port);
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    // Any earlier connection is closed first, so at most one is open.
                    close();
                    try {
                        socket = new Socket(host, port);
                        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        Log.d(TAG, "connect failed: " + e);
                    }
                    // This also runs when the connection failed; then writer is null and the name
                    // is logged as dropped.
                    send(name);
                }
            });
        }

        public void sendMessage(final String text) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    send(text);
                }
            });
        }
    }
}
