package com.solmetro.gd.net;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The GD HTTP client: Apache's DefaultHttpClient (the servers come from the enterprise's settings).
 */
public class GDHttpClient extends DefaultHttpClient {
}
