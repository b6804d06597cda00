package com.solmetro.gt.icc;

/**
 * Holds an enterprise user number filled in by a listener.
 */
public final class UserNumberHolder {
    private int value;

    public UserNumberHolder(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }
}
