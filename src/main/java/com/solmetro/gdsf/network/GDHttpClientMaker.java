package com.solmetro.gdsf.network;

import com.solmetro.gd.net.GDHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP clients the app downloads with: GD clients (through the container) with the given timeouts.
 */
public class GDHttpClientMaker {

	public static HttpClient getNewHttpClient(int connectionTimeout, int socketTimeout) {
		GDHttpClient client = new GDHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		return client;
	}

	private GDHttpClientMaker() {
	}
}
