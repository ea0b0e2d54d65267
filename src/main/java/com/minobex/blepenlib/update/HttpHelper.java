/*
 * Blocking HTTP GET helpers that FirmwareUpdater calls from TaskExecutor: one returns the response
 * body as text, the other as raw bytes. Both catch and print their exceptions and return null on
 * failure, so callers check for null instead of catching. Each sets its own timeouts, disables
 * caching, and closes the stream and disconnects in a finally block whichever way it exits.
 */
package com.minobex.blepenlib.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {
    /**
     * Uses 3-second connect and read timeouts and decodes the body as UTF-8. readLine drops line
     * breaks, so a multi-line response comes back joined into one line. A bad URL, a timeout or an
     * error status that makes getInputStream throw all end in null.
     */
    public static String fetchText(String url) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            URL address = new URL(url);
            connection = (HttpURLConnection) address.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            connection.setUseCaches(false);
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // Returning from inside try still runs the finally block that closes the reader and
            // disconnects.
            return sb.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Uses 20-second timeouts and buffers the whole body in memory in 2 KB reads. An empty body
     * gives an empty array, not null.
     */
    public static byte[] fetchBytes(String url) {
        HttpURLConnection connection = null;
        InputStream is = null;
        byte[] result = null;
        BufferedInputStream bufferedInput = null;
        try {
            URL address = new URL(url);
            connection = (HttpURLConnection) address.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setUseCaches(false);
            connection.connect();
            is = connection.getInputStream();
            bufferedInput=new BufferedInputStream(is);
            ByteArrayOutputStream output=new ByteArrayOutputStream();
            byte[] buffer=new byte[2048];
            int size;
            while((size=bufferedInput.read(buffer))!=-1){
                output.write(buffer, 0, size);
            }
            // Closed here before returning; the finally block still runs afterwards and closes and
            // disconnects again.
            connection.disconnect();
            is.close();
            result=output.toByteArray();
            output.flush();
            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Still null on any exception, because result is only assigned after the full body has
        // been read.
        return result;
    }

}
