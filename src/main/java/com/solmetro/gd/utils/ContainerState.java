package com.solmetro.gd.utils;

import com.solmetro.gd.runtime.GDRuntime;

/**
 * The state of the secure container as the runtime reports it.
 */
public final class ContainerState {

    private static final ContainerState INSTANCE = new ContainerState();

    public static ContainerState getInstance() {
        return INSTANCE;
    }

    /** True once the container has been wiped: its data is gone and it can't be opened again. */
    public boolean isWiped() {
        return GDRuntime.getInstance().isWiped();
    }

    private ContainerState() {
    }
}
