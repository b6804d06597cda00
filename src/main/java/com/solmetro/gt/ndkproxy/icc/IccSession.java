package com.solmetro.gt.ndkproxy.icc;

/**
 * An activation delegation session with a requesting application, kept until the response is sent.
 */
final class IccSession {
    private final String target;

    IccSession(String target) {
        this.target = target;
    }

    /** @return the address of the application the response goes to */
    final String getRequestId() {
        return target;
    }
}
