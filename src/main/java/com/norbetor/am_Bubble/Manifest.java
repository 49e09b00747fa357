/*
 * Holds the Android vibrate permission name as a string constant.
 */
package com.norbetor.am_Bubble;

/** Application manifest class.
  */
public final class Manifest 
{
   public final static class permission 
   {
	public final static String VIBRATE = "android.permission.VIBRATE";
   }
}
