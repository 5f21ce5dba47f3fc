package com.cyrano.modules.bleprinter;

import android.content.Context;

/** The last connected printer, kept for defaultConnection and the connect message. */
public class SharedPreferencesManager {
  /**
   * Every getter and saver opens this one file; renaming it loses the printer saved before.
   */
  private static final String FILE_NAME = "ble_printer";

  public static void saveBluetoothName(Context context, String name) {
    save(context, "bluetooth_name", name);
  }

  public static void saveBluetoothAddress(Context context, String address) {
    save(context, "bluetooth_address", address);
  }

  /** Null when nothing was saved. */
  public static String getBluetoothName(Context context) {
    return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString("bluetooth_name", null);
  }

  /** Null when nothing was saved. */
  public static String getBluetoothAddress(Context context) {
    return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString("bluetooth_address", null);
  }

  private static void save(Context context, String key, String value) {
    // apply() updates the in-memory values at once and writes to disk later, so a get right after
    // this sees the new value.
    context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
  }
}
