/*
 * Holds platform fields read once when the class loads; connect sends its os value.
 */
package com.valnonix.slim.im.core.protocol;

import android.os.Build;

import java.util.Locale;

public final class Device {
  public static final Device CURRENT = new Device();

  public final String os;
  public final String version;
  public final String model;
  public final String id;

  private Device() {
    os = "Android";
    // Locale.US keeps the API number in ASCII digits.
    version = String.format(Locale.US, "Android %s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    model = Build.MODEL;
    id = Build.SERIAL;
  }
}
