/*
 * Holds the Android vibration permission name as a string constant.
 */
package com.norbetor.Bubble;

public final class Manifest {

  public static final class permission {

    public static final String VIBRATE = "android.permission.VIBRATE";
  }
}
