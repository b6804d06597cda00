package com.solmetro.gt.icc;

/**
 * Configuration of the ICC given by the container: brings the application to the front when a peer asks.
 */
public interface Config {
    void onFront(String version);
}
