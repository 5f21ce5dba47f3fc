package com.cyrano.modules.bleprinter;

import static com.cyrano.Looping.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BlePrinterModuleTest {
  private static final String ADDRESS = "00:11:22:33:44:55";
  /** PrintfManager keeps the first context it is given, so JavaScript's side stays the same. */
  private static JsHost host;
  private BlePrinterModule module;
  private final List<String> told = new ArrayList<>();
  private final PrintfManager.BluetoothChangLister lister = (name, ad) -> told.add(name + "/" + ad);

  @Before
  public void setUp() {
    if (host == null) {
      host = new JsHost(RuntimeEnvironment.getApplication());
    }
    host.events.clear();
    module = (BlePrinterModule) new BlePrinterPackage().createNativeModules(host).get(0);
  }

  private ReadableMap connect() throws Exception {
    int before = host.events.size();
    module.openPrinter(ADDRESS);
    idleUntil(() -> host.events.size() > before);
    return host.events.get(before);
  }

  private boolean isConnect() {
    boolean[] connected = new boolean[1];
    module.isConnect(new PromiseImpl(args -> connected[0] = (Boolean) args[0], null));
    return connected[0];
  }

  @Test
  public void openPrinterConnectsAndTellsJsAndListeners() throws Exception {
    JsHost.pairPrinter("XP-58", ADDRESS);
    PrintfManager manager = PrintfManager.getInstance(host);
    manager.addBluetoothChangLister(lister);
    ReadableMap event = connect();
    manager.removeBluetoothChangLister(lister);

    assertEquals(101, event.getInt("code"));
    assertEquals(ADDRESS, event.getString("data"));
    assertEquals("XP-58连接成功", event.getString("message"));
    assertEquals(List.of("XP-58/" + ADDRESS), told);
    assertTrue(isConnect());
    assertFalse(manager.isCONNECTING());

    connect();
    assertEquals("a removed listener is not told", 1, told.size());
  }

  @Test
  public void failedConnectGives102() throws Exception {
    JsHost.pairPrinter("XP-58", ADDRESS);
    BluetoothSocket socket =
        BluetoothAdapter.getDefaultAdapter()
            .getBondedDevices()
            .iterator()
            .next()
            .createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    socket.close(); // the printer is off
    ReadableMap event = connect();

    assertEquals(102, event.getInt("code"));
    assertEquals("连接失败", event.getString("message"));
    idleUntil(() -> !isConnect());
  }

  @Test
  public void disConnectThenDefaultConnectionReconnectsToTheSavedPrinter() throws Exception {
    JsHost.pairPrinter("XP-58", ADDRESS);
    connect();
    module.disConnect();
    idleUntil(() -> !isConnect() && PrintfManager.getInstance(host).mPrinter == null);
    ShadowBluetoothDevice.reset(); // the next link gets a new socket

    module.defaultConnection();
    shadowOf(Looper.getMainLooper()).idle();
    ReadableMap event = host.events.get(host.events.size() - 1);
    assertEquals(101, event.getInt("code"));
    assertEquals(ADDRESS, event.getString("data"));
    assertTrue(isConnect());
  }

  @Test
  public void withoutBluetoothConnectsNothing() {
    SharedPreferencesManager.saveBluetoothAddress(host, ADDRESS);
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    module.defaultConnection();
    module.openPrinter(ADDRESS);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(host.events.isEmpty());
  }

  private static JavaOnlyMap page(String spec, boolean barCode, boolean specValue) {
    JavaOnlyMap goods =
        JavaOnlyMap.of(
            "Name", "可乐", "GoodsCode", "G01", "BarCode", "690123", "SpecValue", "500ml",
            "AuxPrice", 3.5, "AuxSalesIntegral", 2, "AuxQty", 2.0, "AuxUnit", "瓶",
            "Payables", 7.0, "PayableIntegral", 0);
    JavaOnlyMap body =
        JavaOnlyMap.of(
            "goodsField", JavaOnlyMap.of("GoodsCode", true, "BarCode", barCode, "SpecValue", specValue),
            "goodsList", JavaOnlyArray.of(goods));
    JavaOnlyMap data =
        JavaOnlyMap.of(
            "header", JavaOnlyArray.of(JavaOnlyMap.of("name", "单号", "value", "NO001"),
                JavaOnlyMap.of("name", "金额", "value", 12.5)),
            "body", body,
            "footer", JavaOnlyArray.of(JavaOnlyMap.of("name", "合计", "value", "7.00")));
    return JavaOnlyMap.of("spec", spec, "title", "小店", "type", 2, "data", data);
  }

  @Test
  public void printfPagePrintsHeaderGoodsAndFooterAtBothWidths() throws Exception {
    PipedInputStream paper = JsHost.pairPrinter("XP-58", ADDRESS);
    connect();
    module.printfPage(page("58", true, true));
    String receipt = JsHost.receipt(paper);

    assertTrue(receipt.contains("小店\n\n"));
    assertTrue(receipt.contains("发货单\n\n"));
    assertTrue(receipt.contains("单号" + " ".repeat(23) + "NO001\n"));
    assertTrue(receipt.contains("金额" + " ".repeat(24) + "12.5\n"));
    assertTrue(receipt.contains("-".repeat(32) + "\n\u001bE\u0001商品名称\n"));
    assertTrue(receipt.contains("编号" + " ".repeat(10) + "条码" + " ".repeat(10) + "规格\n"));
    assertTrue(receipt.contains("可乐\nG01" + " ".repeat(10) + "690123" + " ".repeat(8) + "500ml\n"));
    assertTrue(receipt.contains("3.50+2积分   2.00瓶" + " ".repeat(9) + "7.00\n"));
    assertTrue(receipt.contains("合计" + " ".repeat(24) + "7.00\n\n\n\n\n"));

    module.printfPage(page("80", false, true));
    receipt = JsHost.receipt(paper);
    assertTrue(receipt.contains("单号" + " ".repeat(39) + "NO001\n"));
    assertTrue(receipt.contains("-".repeat(48) + "\n"));
    assertTrue(receipt.contains("编号" + " ".repeat(40) + "规格\n"));
    assertTrue(receipt.contains("可乐\nG01" + " ".repeat(40) + "500ml\n"));
  }

  @Test
  public void printfTestPrintsTheSampleReceiptWithinTheLine() throws Exception {
    PipedInputStream paper = JsHost.pairPrinter("XP-58", ADDRESS);
    connect();
    module.printfTest(58, "测试打印");
    String receipt = JsHost.receipt(paper);

    assertTrue(receipt.contains("测试打印\n\n"));
    assertTrue(receipt.contains("人数：2人" + " ".repeat(11) + "收银员：张三\n"));
    assertTrue(receipt.contains("米饭" + " ".repeat(11) + "1" + " ".repeat(12) + "6.00\n"));
    // the long row overruns its column: the name takes a line of its own
    assertTrue(receipt.contains("牛肉面啊啊啊牛肉面啊啊啊\n" + " ".repeat(14) + "888" + " ".repeat(7) + "98886.00\n"));
    assertTrue(receipt.endsWith("备注：不要辣、不要香菜\n\n\n\n"));
    for (String line : receipt.replaceAll("\u001b[@2]|\u001b[aE].|\u001d!.", "").split("\n")) {
      assertTrue(line, line.getBytes("GBK").length <= 32);
    }
  }

  @Test
  public void printfPageRejectsNoMapAndANonNumericSpec() throws Exception {
    PipedInputStream paper = JsHost.pairPrinter("XP-58", ADDRESS);
    connect();
    module.printfPage(null);
    assertThrows(NumberFormatException.class, () -> module.printfPage(page("58mm", true, true)));
    Thread.sleep(200);
    assertEquals(0, paper.available());
  }
}
