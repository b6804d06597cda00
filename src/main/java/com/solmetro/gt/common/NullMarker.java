/*
 * One shared marker stands for a JSON null among ICC parameters, and isNull tests for it by type.
 */
package com.solmetro.gt.common;

import java.io.Serializable;

/**
 * Stands for a JSON null inside ICC parameters.
 */
public final class NullMarker implements Serializable {
    private static final NullMarker INSTANCE = new NullMarker();

    private NullMarker() {
    }

    public static NullMarker getInstance() {
        return INSTANCE;
    }

    public static boolean isNull(Object value) {
        return value instanceof NullMarker;
    }

    /**
     * Deserialization yields the shared instance again, so there stays one marker.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
