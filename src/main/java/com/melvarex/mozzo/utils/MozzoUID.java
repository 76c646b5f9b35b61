package com.melvarex.mozzo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Class allowing you to get unique ID provided by the running device.
 */
public class MozzoUID
{
  /** Identifier for the Android ID */
  public static final int ANDROID_ID     = 0;
  /** Identifier for the Telephony UID */
  public static final int TELEPHONY_ID   = 1;
  /** Identifier for the Wifi Mac address UID */
  public static final int WIFI_ID        = 2;
  /** Identifier for hidden Serial UID */
  public static final int HIDDEN_SERIAL_ID       = 3;
  /** Identifier for Serial UID */
  public static final int SERIAL_ID      = 4;

  /**
   * Return desired UID.
   * @param context Application context, used to retrieve services
   * @param uid Desired UID type, can be : ANDROID_ID, TELEPHONY_ID, WIFI_ID, HIDDEN_SERIAL_ID or SERIAL_ID.
   * @return Device's unique ID.
   */
  public static String get(Context context, int uid)
  {
    String result;
    // An unknown uid value falls through to the ANDROID_ID branch.
    switch (uid)
    {
      case HIDDEN_SERIAL_ID:
        result = "";
        try
        {
          // SystemProperties is reached by reflection. Any failure, or a null value, gives an
          // empty string.
          Class<?> c = Class.forName("android.os.SystemProperties");
          Method get = c.getMethod("get", String.class);
          result = (String) get.invoke(c, "ro.serialno");
          if (result == null)
            result = "";
        }
        catch (Exception e)
        {
          result = "";
        }
        break;
      case WIFI_ID:
      {
        result = "";
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null)
        {
          // The MAC address is returned as reported, with no case change and no null check.
          result = wifiMan.getConnectionInfo().getMacAddress();
        }
      }
        break;
      case TELEPHONY_ID:
      {
        result = "";
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null)
          result = telMan.getDeviceId();
      }
        break;
      case SERIAL_ID:
      {
        // If any reflection exception is caught, result keeps this empty string.
        result = "";
        try
        {
          Class<?> clazz = Class.forName("android.os.Build");
          Field field = clazz.getField("SERIAL");
          result = (String) field.get(null);
          if (result != null)
          {
            // SERIAL is upper-cased, while HIDDEN_SERIAL is returned as read.
            result = result.toUpperCase();
          }
          else
            result = "";
        }
        catch (ClassNotFoundException e) { } 
        catch (SecurityException e) { } 
        catch (NoSuchFieldException e) { } 
        catch (IllegalArgumentException e) { } 
        catch (IllegalAccessException e) { }
      }
        break;
      case ANDROID_ID:
      default:
        result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (result != null)
        {
          if (result.equals(Settings.Secure.ANDROID_ID))
            result = "";
        }
        else
          result = "";
        break;
    }
    return result;
  }
}
