/*
 * Captures the device's Android API level once, when the class loads.
 */
package app.device;

import android.os.Build;

import org.jetbrains.annotations.NotNull;

public final class DeviceSdk {
  @NotNull
  public static final DeviceSdk instance = new DeviceSdk();

  public static final int sdkInt = Build.VERSION.SDK_INT;
}
