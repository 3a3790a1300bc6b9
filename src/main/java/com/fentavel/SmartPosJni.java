/*
 * Exposes native send and receive calls, loading their native library when the class first
 * initializes.
 */
package com.fentavel;

public class SmartPosJni
{
  static
  {
    System.loadLibrary("SmartPosJni");
  }
  
  public native int sdkFingerRecv(byte[] backData, int count, int timeOut);
  
  public native int sdkFingerSend(byte[] sendCmd, int only);
}
