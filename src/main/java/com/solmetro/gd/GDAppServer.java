package com.solmetro.gd;

/**
 * An application server the enterprise configured for this application or a service.
 */
public class GDAppServer {

    public String server;

    public int port;

    public int priority;

    public GDAppServer(String server, int port, int priority) {
        this.server = server;
        this.port = port;
        this.priority = priority;
    }
}
