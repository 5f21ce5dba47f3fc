/*
 * A React Native native module named BlePrinter. Each @ReactMethod forwards to the PrintfManager
 * that getInstance returns for the module's React application context, and getInstance is called
 * again on every call. openPrinter first turns an address into a BluetoothDevice, and isConnect
 * resolves the JavaScript promise with the manager's answer. sendEvent is the static route by
 * which events reach JavaScript listeners through RCTDeviceEventEmitter.
 */
package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/** The Bluetooth printer as JavaScript sees it; every call goes to PrintfManager. */
public class BlePrinterModule extends ReactContextBaseJavaModule {

  public BlePrinterModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript reaches the module under this name in NativeModules.
    return "BlePrinter";
  }

  /**
   * Needs only a ReactContext, so it can be called without a module instance; emit hands eventName
   * and params to JavaScript listeners.
   */
  public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

  private PrintfManager manager() {
    return PrintfManager.getInstance(getReactApplicationContext());
  }

  /** Paired devices keep their name; another address is looked up on the adapter. */
  @ReactMethod
  public void openPrinter(String address) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // With no Bluetooth adapter the call returns without reaching the manager, and JavaScript gets
    // nothing back from it.
    if (adapter == null) {
      return;
    }
    // getRemoteDevice throws IllegalArgumentException for a malformed address, before the bonded
    // devices are searched.
    BluetoothDevice device = adapter.getRemoteDevice(address);
    // A bonded device with the same address replaces the looked-up one, so the device passed on is
    // the paired entry.
    for (BluetoothDevice bonded : adapter.getBondedDevices()) {
      if (bonded.getAddress().equals(address)) {
        device = bonded;
      }
    }
    manager().openPrinter(device);
  }

  @ReactMethod
  public void defaultConnection() {
    manager().defaultConnection();
  }

  @ReactMethod
  public void disConnect() {
    manager().disConnect();
  }

  @ReactMethod
  public void isConnect(Promise promise) {
    // Resolves with whatever the manager returns; this method never rejects the promise.
    promise.resolve(manager().isConnect());
  }

  @ReactMethod
  public void printfPage(ReadableMap data) {
    manager().printfPage(data);
  }

  @ReactMethod
  public void printfTest(int spec, String title) {
    manager().printfTest(spec, title);
  }
}
