/*
 * Answers whether a view is hardware accelerated by calling View.isHardwareAccelerated through
 * reflection. The Method is looked up once and kept in static fields. Any lookup or call failure
 * is logged and yields false.
 */
package com.melvarex.mozzo.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MozzoHardwareAcc
{
  private static boolean isHardwareAccInit = false;
  private static Method isHardwareAcc = null;

  public static boolean isHardwareAccelerated(View view)
  {
    // The lookup runs only once. The flag is set even when the lookup failed, so later calls go
    // straight to the null check and return false.
    if (!isHardwareAccInit)
    {
      try
      {
        isHardwareAcc = View.class.getMethod("isHardwareAccelerated");
      }
      catch (SecurityException e)
      {
        Log.e("MOZZO", "SecurityException caught while checking for hardware acceleration");
      }
      catch (NoSuchMethodException e)
      {
        Log.e("MOZZO", "NoSuchMethodException caught while checking for hardware acceleration");
      }
      isHardwareAccInit = true;
    }
    if (isHardwareAcc != null)
    {
      try
      {
        // invoke returns the boxed Boolean result for the given view, which is unboxed here.
        return (Boolean) isHardwareAcc.invoke(view);
      }
      catch (IllegalArgumentException e)
      {
        Log.e("MOZZO", "IllegalArgumentException caught while checking for hardware acceleration");
      }
      catch (IllegalAccessException e)
      {
        Log.e("MOZZO", "IllegalAccessException caught while checking for hardware acceleration");
      }
      catch (InvocationTargetException e)
      {
        Log.e("MOZZO", "InvocationTargetException caught while checking for hardware acceleration");
      }
    }
    return false;
  }
}
