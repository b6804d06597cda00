/*
 * String constants for the two custom permissions of the app package.
 */
package com.solmetro.salesforce1;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.solmetro.salesforce1.permission.C2D_MESSAGE";
    public static final String INTERNAL_BROADCAST = "com.solmetro.salesforce1.permission.INTERNAL_BROADCAST";
  }
}
