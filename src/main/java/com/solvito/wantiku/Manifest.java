/*
 * Declares a custom permission name, prefixed with the application id.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    /**
     * The prefix matches BuildConfig.APPLICATION_ID.
     */
    public static final String JPUSH_MESSAGE="com.solvito.WNKzyyaoshi"+".permission.JPUSH_MESSAGE";
  }
  }
