package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * React Native's part, which cannot run here: the context that receives the module's events. A
 * paired printer whose socket keeps what it is sent.
 */
public class JsHost extends BridgeReactContext {
  /** ble_connect events as JavaScript receives them. */
  public final List<ReadableMap> events = new CopyOnWriteArrayList<>();

  public JsHost(Context context) {
    super(context);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    // Every event name is collected; the name is dropped and only the data is kept.
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (name, data) -> events.add((ReadableMap) data);
    // The cast holds only for RCTDeviceEventEmitter; any other module type throws
    // ClassCastException.
    return type.cast(emitter);
  }

  /** Pairs a printer with this name and address; returns what it will receive. */
  public static PipedInputStream pairPrinter(String name, String address) throws IOException {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    // Replaces the bonded set, so this printer is the only paired device.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    BluetoothSocket socket =
        device.createRfcommSocketToServiceRecord(
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    // 1 << 16 = 65536 bytes. A writer blocks once that much is unread.
    PipedInputStream paper = new PipedInputStream(1 << 16);
    shadowOf(socket).setOutputStream(new PipedOutputStream(paper));
    return paper;
  }

  /** What the printer has received, as GBK text, once it has fed the paper past the tear-off edge. */
  public static String receipt(PipedInputStream paper) throws Exception {
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    String text = "";
    long end = System.currentTimeMillis() + 5000;
    // Four newlines mark the end of the receipt. After 5 s it returns whatever arrived, so asserts
    // fail instead of hanging.
    while (!text.endsWith("\n\n\n\n") && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      byte[] bytes = new byte[paper.available()];
      // Reads only what is available, so it never blocks on the pipe.
      received.write(bytes, 0, paper.read(bytes, 0, bytes.length));
      // The whole buffer is decoded again each time, so a GBK character split across two reads
      // still decodes.
      text = received.toString("GBK");
    }
    return text;
  }
}
