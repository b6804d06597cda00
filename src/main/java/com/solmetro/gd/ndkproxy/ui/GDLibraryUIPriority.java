package com.solmetro.gd.ndkproxy.ui;

/**
 * Exposes only the native initialize hook and holds no state.
 */
public final class GDLibraryUIPriority
{
    /**
     * This method initializes UI priority native library.
     */
    public static native void initialize();

}
