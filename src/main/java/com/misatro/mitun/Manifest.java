/*
 * Declares the permission name string for JPush messages as a constant.
 */
package com.misatro.mitun;

public final class Manifest {

  public static final class permission {
    public static final String JPUSH_MESSAGE="com.misatro.mitun.permission.JPUSH_MESSAGE";
  }
}
