/*
 * Sends a single form-encoded POST and hands back the body stream of a 200 answer; the caller owns
 * that stream and must close it. Any other status disconnects and throws, so callers only see
 * bodies of successful requests.
 */
package com.ixdalio.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {

    /**
     * In milliseconds; the connect timeout and each read have this limit separately, not the
     * request as a whole.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Posts params (form encoded, may be null) to url and returns the answer's stream; an HTTP
     * error status throws IOException.
     */
    public static InputStream request(String url, String params, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // A null params still sends a POST, with an empty body. The stream is closed even when
        // writing fails.
        OutputStream out = connection.getOutputStream();
        try {
            if (params != null) {
                out.write(params.getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
        int status = connection.getResponseCode();
        // Only 200 passes, so a 201 or 204 also ends in IOException and the body is never read.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection.getInputStream();
    }
}
