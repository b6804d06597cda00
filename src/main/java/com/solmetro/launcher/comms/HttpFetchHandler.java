/*
 * Runs HTTP requests on a worker Looper. A message with what 0 carries a ServiceRequest, which is
 * turned into an Apache HttpClient request, executed with this object as its response handler, and
 * converted into a ServiceResponse. The result, or a failure response when an exception is caught,
 * is sent to replyHandler as a what 0 message, which is how RequestDispatcher frees its pending
 * slot. The GDHttpClient is created on the first fetch and reused after that.
 */
package com.solmetro.launcher.comms;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.solmetro.gd.net.GDHttpClient;
import com.solmetro.launcher.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class HttpFetchHandler extends Handler implements ResponseHandler {
    /**
     * Null until the first fetch; createClient fills it on the worker thread.
     */
    protected GDHttpClient client;
    /**
     * Receives each finished ServiceResponse; RequestDispatcher passes itself here.
     */
    protected final Handler replyHandler;

    public HttpFetchHandler(Looper looper, Handler replyHandler) {
        super(looper);
        this.replyHandler = replyHandler;
    }

    private void createClient() {
        client = new GDHttpClient();
        HttpParams httpParams = client.getParams();
        // Connect and socket read timeouts are both 60000 ms, one minute; a read timeout surfaces
        // as SocketTimeoutException in performFetch. Stale checking makes the client test a pooled
        // connection before reusing it.
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    }

    private void performFetch(final ServiceRequest request) {
        ServiceResponse serviceResponse;
        StringBuilder builderLog = new StringBuilder();
        if (this.isClientMissing()) {
            this.createClient();
        }
        try {
            String url = request.getUrl();
            // A null or empty URL becomes a failure response through the general catch below and
            // never reaches the URI parser.
            if (TextUtils.isEmpty(url)) {
                throw new Exception("empty URL for presence");
            }
            URI uri = new URI(url);
            // POST, PUT and DELETE map to their own classes; GET and any other value, null
            // included, produce a GET.
            HttpUriRequest httpRequest = request.getMethod() == ServiceRequest.HttpMethod.POST ? new HttpPost(uri) : (request.getMethod() == ServiceRequest.HttpMethod.PUT ? new HttpPut(uri) : (request.getMethod() == ServiceRequest.HttpMethod.DELETE ? new HttpDelete(uri) : new HttpGet(uri)));
            RequestBody requestBody = request.getBody();
            // Only HttpPost and HttpPut are entity-enclosing here, so a body on a DELETE or GET is
            // not sent; a body without a media type is not sent either. The body text is encoded
            // as UTF-8.
            if (requestBody != null && requestBody.getMediaType() != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {
                httpRequest.addHeader("Content-Type", request.getBody().getMediaType().mimeType);
                ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(new StringEntity(request.getBody().getBodyString(), "UTF-8"));
            }
            // These defaults go in before the caller's headers, and addHeader appends rather than
            // replaces, so a caller header with the same name ends up as a second value.
            httpRequest.addHeader("Accept", MediaType.JSON.mimeType);
            httpRequest.addHeader("x-user-agent", "android");
            httpRequest.addHeader("x-gc-version", "2.3");
            ServiceRequest.RequestHeader[] requestHeaders = request.getHeaders();
            if (requestHeaders != null) {
                for (ServiceRequest.RequestHeader requestHeader : requestHeaders) {
                    httpRequest.addHeader(requestHeader.name, requestHeader.value);
                }
            }
            // The text is collected here but written to the log only after the fetch, on success
            // and on failure alike.
            this.appendRequestLog(builderLog, httpRequest, request);
            // execute hands the raw response to handleResponse, so the cast receives the object
            // built by buildResponse.
            serviceResponse = (ServiceResponse)this.client.execute(httpRequest, this);
        }
        catch (SocketTimeoutException error) {
            Logger.error(this, "Presence Service", "timeout in performFetch(), returning a fail response");
            serviceResponse = ServiceResponse.failure(error.getMessage());
        }
        catch (Exception error) {
            Logger.error(this, "Presence Service", "performFetch: " + error);
            serviceResponse = ServiceResponse.failure(error.getMessage());
        }
        Logger.verbose(this, "Presence Service", builderLog.toString());
        // The response travels in obj; what 0 is the only code the reply side receives.
        this.replyHandler.sendMessage(Message.obtain(this.replyHandler, 0, serviceResponse));
    }

    /**
     * Appends the request body description from ServiceRequest.describeBody between newlines.
     */
    private void appendRequestLog(StringBuilder string, HttpUriRequest request, ServiceRequest sRequest) {
        string.append("\nHTTP/S Request to URL: ");
        string.append(sRequest.describeBody());
        string.append("\n");
    }

    // Header names are stored lower-cased, each mapped to all of its values
    private static Map extractHeaders(HttpResponse response) {
        // Example: headers "Set-Cookie: a" and "set-cookie: b" give one key "set-cookie" mapped to
        // [a, b]; the lower-casing lets ServiceResponse find "content-type" whatever casing the
        // server used.
        Header[] allHeaders = response.getAllHeaders();
        if (allHeaders == null) {
            return null;
        }
        HashMap hashMap = new HashMap();
        int count = allHeaders.length;
        int index = 0;
        while (index < count) {
            Header header = allHeaders[index];
            String headerName = header.getName().toLowerCase(Locale.US);
            List values = (List)hashMap.get(headerName);
            if (values == null) {
                values = new ArrayList();
                hashMap.put(headerName, values);
            }
            values.add(header.getValue());
            index += 1;
        }
        return hashMap;
    }

    private boolean isClientMissing() {
        return this.client == null;
    }

    private byte[] readBody(HttpResponse response) {
        // A response without an entity gives a null body; an IOException while reading also gives
        // null and does not propagate.
        HttpEntity httpEntity = response.getEntity();
        if (httpEntity == null) {
            return null;
        }
        try {
            InputStream inputStream = httpEntity.getContent();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads up to 1024 bytes at a time until read returns -1; a 2500-byte body takes three
            // reads plus the final -1.
            byte[] buffer = new byte[1024];
            do {
                int read;
                if ((read = inputStream.read(buffer)) == -1) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, read);
            } while (true);
        }
        catch (IOException e) {
            return null;
        }
    }

    public ServiceResponse buildResponse(HttpResponse response) {
        return ServiceResponse.fromHttp(response.getStatusLine().getStatusCode(), HttpFetchHandler.extractHeaders(response), this.readBody(response));
    }

    @Override
    public void handleMessage(Message message) {
        // Messages with any other code are ignored.
        if (message.what == 0) {
            this.performFetch((ServiceRequest)message.obj);
        }
    }

    @Override
    public Object handleResponse(HttpResponse response) {
        return this.buildResponse(response);
    }

}
