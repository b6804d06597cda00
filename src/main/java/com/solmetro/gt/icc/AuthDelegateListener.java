package com.solmetro.gt.icc;

/**
 * The container's policy on authentication delegation to its sub-containers.
 */
public interface AuthDelegateListener {
}
