package com.solmetro.gd.ui;

/** The lock the GD UI singletons are created under. */
public final class UiLock {}
