package com.solmetro.launcher.controller;

import java.util.Set;

/**
 * Finds the packages the launchpad offers.
 */
public interface PackageCollector {
    void collectPackages(Set packages);
}
