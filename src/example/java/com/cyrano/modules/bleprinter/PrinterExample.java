/*
 * Drives the Bluetooth printer module the way JavaScript would, inside a Robolectric test. A
 * JsHost supplies the React context, the package creates the module, and JsHost.pairPrinter gives
 * the stream that receipt() later reads. The test opens the printer by address, waits for the
 * first emitted event and then prints a page at the 58 spec.
 */
package com.cyrano.modules.bleprinter;

import static com.cyrano.Looping.idleUntil;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;

import java.io.PipedInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** React Native's part: loads the module, connects to a paired printer and prints a page. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

  @Test
  public void run() throws Exception {
    JsHost host = new JsHost(RuntimeEnvironment.getApplication());
    // The package returns a list of exactly one module, so index 0 is the printer module.
    NativeModule module = new BlePrinterPackage().createNativeModules(host).get(0);
    BlePrinterModule printer = (BlePrinterModule) module;
    PipedInputStream paper = JsHost.pairPrinter("XP-58", "00:11:22:33:44:55");

    printer.openPrinter("00:11:22:33:44:55");
    // Blocks until the host holds at least one event, so that events.get(0) below exists.
    idleUntil(() -> !host.events.isEmpty());
    System.out.println(module.getName() + " sent ble_connect " + host.events.get(0));

    // One goods line: 2 bottles at 3.5 each make the Payables of 7.0, which matches the footer
    // total.
    JavaOnlyMap goods =
        JavaOnlyMap.of(
            "Name", "可乐", "AuxPrice", 3.5, "AuxSalesIntegral", 0, "AuxQty", 2.0,
            "AuxUnit", "瓶", "Payables", 7.0, "PayableIntegral", 0);
    JavaOnlyMap fields = JavaOnlyMap.of("GoodsCode", false, "BarCode", false, "SpecValue", false);
    // A page is a map of spec, title, type and data; data holds header name/value rows, a body
    // with the goods fields and the goods list, and footer rows.
    printer.printfPage(
        JavaOnlyMap.of(
            "spec", "58", "title", "小店", "type", 1,
            "data", JavaOnlyMap.of(
                "header", JavaOnlyArray.of(JavaOnlyMap.of("name", "单号", "value", "NO001")),
                "body", JavaOnlyMap.of("goodsField", fields, "goodsList", JavaOnlyArray.of(goods)),
                "footer", JavaOnlyArray.of(JavaOnlyMap.of("name", "合计", "value", 7.0)))));
    // ESC/POS commands are left out of what is shown
    System.out.println(JsHost.receipt(paper).replaceAll("\u001b[@2]|\u001b[aE].|\u001d!.", ""));
  }
}
