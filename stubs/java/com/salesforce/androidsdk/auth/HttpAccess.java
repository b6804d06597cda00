// Stands in for the Salesforce Mobile SDK fork: HttpAccess, the SDK's HTTP transport (here over HttpURLConnection).
package com.salesforce.androidsdk.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;

public class HttpAccess {

    public static final HttpAccess DEFAULT = new HttpAccess(30000);

    private final int timeoutMs;

    public HttpAccess(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** The answer to one request: status code and body. */
    public static class Execution {
        public final int statusCode;
        public final String body;

        Execution(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /** Sends one request; body and contentType may be null. */
    public Execution execute(String method, URI uri, Map<String, String> headers, String contentType, byte[] body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            return new Execution(status, buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
