/*
 * Keeps one shared Bluetooth printer connection for a React Native app and prints receipts on it.
 * openPrinter or defaultConnection builds a PrinterInstance that reports connection results to
 * mHandler. mHandler updates the connected flag, sends a "ble_connect" event to JS and notifies
 * the registered listeners. printfPage turns a map from JS into a receipt with a title, header
 * pairs, a goods table and footer pairs, while printfTest prints a fixed sample. Both queue their
 * output on the application's cached thread pool, and all state lives in the single instance
 * returned by getInstance.
 */
package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.print.sdk.PrinterInstance;
import com.cyrano.MainApplication;
import com.cyrano.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 蓝牙打印机管理类 */
public class PrintfManager {
  protected String TAG = "PrintfManager";
  /**
   * Set true only by a 101 message and set false by the disConnect task; isConnect reports it.
   */
  private boolean isHasPrinter = false;
  protected ReactApplicationContext reactContext;
  protected Context context;

  /**
   * Kept in add order and may hold duplicates; each entry is called once for every handled
   * connection message.
   */
  protected List<BluetoothChangLister> bluetoothChangListerList = new ArrayList<>();
  protected PrinterInstance mPrinter;
  /**
   * volatile because it is written on a pool thread (through openPrinter) and on the handler
   * thread, and isCONNECTING may read it from any thread.
   */
  private volatile boolean connecting = false;
  /**
   * Holds a single callback that each setConnectSuccess call replaces; it runs only on a 101
   * message.
   */
  private ConnectSuccess connectSuccess;

  public void addBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
    bluetoothChangListerList.add(bluetoothChangLister);
  }

  private PrintfManager() {}

  /**
   * Holder idiom: the instance is built the first time getInstance touches this class, and JVM
   * class initialization makes that happen once. mHandler is created during construction, so the
   * handler binds to the Looper of that first calling thread, which must have one.
   */
  static class PrintfManagerHolder {
    private static PrintfManager instance = new PrintfManager();
  }

  /**
   * Only the first stored contexts are kept, so later calls with another ReactApplicationContext
   * return the same instance unchanged. A null argument throws NullPointerException while context
   * is still unset.
   */
  public static PrintfManager getInstance(ReactApplicationContext reactContext) {
    if (PrintfManagerHolder.instance.context == null) {
      PrintfManagerHolder.instance.context = reactContext.getApplicationContext();
    }
    if (PrintfManagerHolder.instance.reactContext == null) {
      PrintfManagerHolder.instance.reactContext = reactContext;
    }
    return PrintfManagerHolder.instance;
  }

  /**
   * Replaces the reference only; the previous printer is not closed here.
   */
  public void setPrinter(PrinterInstance mPrinter) {
    this.mPrinter = mPrinter;
  }

  /**
   * Does nothing when no printer is set. Otherwise it marks connecting before opening, so
   * isCONNECTING stays true until mHandler handles the resulting message.
   */
  public void connection() {
    if (this.mPrinter != null) {
      connecting = true;
      this.mPrinter.openConnection();
    }
  }

  public void setConnectSuccess(ConnectSuccess connectS) {
    this.connectSuccess = connectS;
  }

  public interface ConnectSuccess {
    void success();
  }

  /**
   * A null argument is ignored. List.remove drops only the first matching entry, so a listener
   * added twice must be removed twice.
   */
  public void removeBluetoothChangLister(BluetoothChangLister bluetoothChangLister) {
    if (bluetoothChangLister == null) {
      return;
    }
    if (bluetoothChangListerList.contains(bluetoothChangLister)) {
      bluetoothChangListerList.remove(bluetoothChangLister);
    }
  }

  /**
   * Receives a display title and an address after every connection message; for any code but 101,
   * both arguments are the same not-connected text.
   */
  public interface BluetoothChangLister {
    void chang(String name, String ad);
  }

  /**
   * Connection results from PrinterInstance arrive here as messages. 101 is connected, 102 is a
   * failed attempt and 103 is a dropped link. Every message, known or not, sends a "ble_connect"
   * event to JS with "code" set to msg.what, notifies all listeners and clears connecting.
   */
  public Handler mHandler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          // This default text serves as both title and address for every code other than 101.
          String title = context.getString(R.string.no_connect_blue_tooth);

          WritableMap response = Arguments.createMap();
          response.putInt("code", msg.what);

          // Without a successful connection the listeners get the title as address too
          String ad = title;
          // Example: msg.what 102 queues a disconnect and sends {code:102, message:<fail text>},
          // and the listeners then get the not-connected text twice. A code outside 101 to 103
          // sends only {code}.
          switch (msg.what) {
            case 101:
              isHasPrinter = true;

              // Name and address are read back from preferences that openPrinter saved before
              // connecting, not from the message.
              title = SharedPreferencesManager.getBluetoothName(context);
              ad = SharedPreferencesManager.getBluetoothAddress(context);
              if (connectSuccess != null) {
                connectSuccess.success();
              }
              response.putString("data", ad);
              response.putString("message", title + context.getString(R.string.connection_success));

              break;
            case 102:
              // disConnect only queues the close, so the printer may still be set when the event
              // below is sent.
              disConnect();
              response.putString("message", context.getString(R.string.connection_fail));
              break;
            case 103:
              disConnect();
              response.putString("message", context.getString(R.string.bluetooth_disconnect));
              break;
          }
          // The event and the listener calls follow the switch for every code, so JS sees failures
          // and drops as well as successes.
          BlePrinterModule.sendEvent(reactContext, "ble_connect", response);
          for (BluetoothChangLister bl : bluetoothChangListerList) {
            bl.chang(title, ad);
          }
          // Cleared last, after the callbacks, so isCONNECTING is still true while the listeners
          // run.
          connecting = false;
        }
      };

  /**
   * All work runs on the cached pool, so this returns before the connection starts. Name and
   * address are saved first so the 101 branch of mHandler can read them back.
   */
  public void openPrinter(final BluetoothDevice device) {
    MainApplication.getInstance()
        .getCachedThreadPool()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                SharedPreferencesManager.saveBluetoothName(context, device.getName());
                SharedPreferencesManager.saveBluetoothAddress(context, device.getAddress());
                // Replaces any current printer reference; the new instance reports its results to
                // mHandler.
                setPrinter(new PrinterInstance(context, device, mHandler));
                connection();
              }
            });
  }

  public boolean isConnect() {
    return isHasPrinter;
  }

  /**
   * The work is queued on the pool, so isConnect may still return true right after this returns.
   * The task closes the printer and clears the reference together.
   */
  public void disConnect() {
    MainApplication.getInstance()
        .getCachedThreadPool()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                isHasPrinter = false;
                if (mPrinter != null) {
                  mPrinter.closeConnection();
                  mPrinter = null;
                }
              }
            });
  }

  public boolean isCONNECTING() {
    return connecting;
  }

  // 默认连接
  public void defaultConnection() {
    // Reconnects to the saved address on the calling thread. Nothing happens when no address is
    // stored, when the device has no Bluetooth adapter, or when no bonded device has that address.
    // Unlike connection(), this path leaves the connecting flag unchanged.
    String address = SharedPreferencesManager.getBluetoothAddress(context);
    if (address == null) {
      return;
    }
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      return;
    }
    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    for (BluetoothDevice bl : pairedDevices) {
      // String.equals is case-sensitive, so the saved address must match the bonded device's text
      // exactly; the first match wins.
      if (bl.getAddress().equals(address)) {
        mPrinter = new PrinterInstance(context, bl, mHandler);
        mPrinter.openConnection();
        break;
      }
    }
  }

  /**
   * Reads spec, title, type and data on the caller's thread, so a non-numeric spec makes
   * Integer.parseInt throw there before any print task is queued. The printing itself runs on the
   * cached pool.
   */
  public void printfPage(ReadableMap data) {
    if (data == null) {
      return;
    }
    final int pageSpec = Integer.parseInt(data.getString("spec"));
    final String pageTitle = data.getString("title");
    final int type = data.getInt("type");
    final ReadableMap list = data.getMap("data");

    MainApplication.getInstance()
        .getCachedThreadPool()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                // Spec 58 picks the 58 width setup, and every other value, 80 or not, falls to the
                // 80 setup. Only this call receives mPrinter.
                if (pageSpec == 58) {
                  PrintUtils.setPrinterWidthBy58(mPrinter);
                } else {
                  PrintUtils.setPrinterWidthBy80(mPrinter);
                }
                // Resets first, then prints the centered title with default spacing and a
                // double-size heading. Type 2 prints the first heading and any other type prints
                // the second.
                PrintUtils.selectCommand(PrintUtils.RESET);
                PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);

                PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
                PrintUtils.printText(pageTitle + "\n\n");

                PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
                PrintUtils.printText((type == 2 ? "发货单" : "购物单") + "\n\n");

                // Returns to normal size and left alignment for every row that follows.
                PrintUtils.selectCommand(PrintUtils.NORMAL);

                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);

                // Header rows are name/value pairs. A Number value is read as a double and
                // concatenated, so 5 prints as 5.0; any other type is read as a string.
                if (list != null && list.hasKey("header")) {
                  ReadableArray header = list.getArray("header");
                  if (header != null && header.size() > 0) {
                    for (int index = 0; index < header.size(); index++) {
                      ReadableMap item = header.getMap(index);

                      PrintUtils.printText(
                          PrintUtils.printTwoData(
                              item.getString("name"),
                              (item.getType("value") == ReadableType.Number
                                      ? item.getDouble("value")
                                      : item.getString("value"))
                                  + "\n"));
                    }
                  }
                }

                if (list != null && list.hasKey("body")) {
                  ReadableMap body = list.getMap("body");
                  // The goods table is printed only when both goodsField and goodsList are
                  // present.
                  if (body != null && body.hasKey("goodsField") && body.hasKey("goodsList")) {
                    ReadableMap goodsField = body.getMap("goodsField");
                    ReadableArray goodsList = body.getArray("goodsList");

                    if (pageSpec == 58) {
                      printLineBy58();
                    } else {
                      printLineBy80();
                    }

                    // Column headings are printed in bold between two rules, and bold is cancelled
                    // before the item rows.
                    PrintUtils.selectCommand(PrintUtils.BOLD);

                    PrintUtils.printText("商品名称\n");

                    // The flag chain picks the identifier columns. All three flags give three
                    // columns, any two give two in the order code, barcode, spec, one gives a
                    // single line, and none prints nothing. The item loop repeats the same chain
                    // so the rows line up with these headings. Example: GoodsCode and SpecValue
                    // true with BarCode false selects the code/spec pair.
                    if (goodsField.getBoolean("GoodsCode")
                        && goodsField.getBoolean("BarCode")
                        && goodsField.getBoolean("SpecValue")) {
                      PrintUtils.printText(PrintUtils.printThreeData("编号", "条码", "规格\n"));
                    } else if (goodsField.getBoolean("GoodsCode")
                        && goodsField.getBoolean("BarCode")
                        && !goodsField.getBoolean("SpecValue")) {
                      PrintUtils.printText(PrintUtils.printTwoData("编号", "条码\n"));
                    } else if (goodsField.getBoolean("GoodsCode")
                        && !goodsField.getBoolean("BarCode")
                        && goodsField.getBoolean("SpecValue")) {
                      PrintUtils.printText(PrintUtils.printTwoData("编号", "规格\n"));
                    } else if (!goodsField.getBoolean("GoodsCode")
                        && goodsField.getBoolean("BarCode")
                        && goodsField.getBoolean("SpecValue")) {
                      PrintUtils.printText(PrintUtils.printTwoData("条码", "规格\n"));
                    } else if (goodsField.getBoolean("GoodsCode")) {
                      PrintUtils.printText("编号\n");
                    } else if (goodsField.getBoolean("BarCode")) {
                      PrintUtils.printText("条码\n");
                    } else if (goodsField.getBoolean("SpecValue")) {
                      PrintUtils.printText("规格\n");
                    }

                    PrintUtils.printText(PrintUtils.printThreeData("单价", "数量/单位", "小计\n"));

                    if (pageSpec == 58) {
                      printLineBy58();
                    } else {
                      printLineBy80();
                    }

                    PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);

                    if (goodsList != null && goodsList.size() > 0) {
                      for (int index = 0; index < goodsList.size(); index++) {
                        ReadableMap item = goodsList.getMap(index);
                        // Each item must carry these numeric fields, and they are read before any
                        // text for the item is printed.
                        Double AuxPrice = item.getDouble("AuxPrice"); // 单价
                        Integer AuxSalesIntegral =
                            item.getInt("AuxSalesIntegral"); // 销售单位积分
                        Double AuxQty = item.getDouble("AuxQty"); // 销售数量
                        Double Payables = item.getDouble("Payables"); // 应付
                        Integer PayableIntegral =
                            item.getInt("PayableIntegral"); // 应付积分
                        PrintUtils.printText(item.getString("Name") + "\n");
                        if (goodsField.getBoolean("GoodsCode")
                            && goodsField.getBoolean("BarCode")
                            && goodsField.getBoolean("SpecValue")) {
                          PrintUtils.printText(
                              PrintUtils.printThreeData(
                                  item.getString("GoodsCode"),
                                  item.getString("BarCode"),
                                  item.getString("SpecValue") + "\n"));
                        } else if (goodsField.getBoolean("GoodsCode")
                            && goodsField.getBoolean("BarCode")
                            && !goodsField.getBoolean("SpecValue")) {
                          PrintUtils.printText(
                              PrintUtils.printTwoData(
                                  item.getString("GoodsCode"), item.getString("BarCode") + "\n"));
                        } else if (goodsField.getBoolean("GoodsCode")
                            && !goodsField.getBoolean("BarCode")
                            && goodsField.getBoolean("SpecValue")) {
                          PrintUtils.printText(
                              PrintUtils.printTwoData(
                                  item.getString("GoodsCode"), item.getString("SpecValue") + "\n"));
                        } else if (!goodsField.getBoolean("GoodsCode")
                            && goodsField.getBoolean("BarCode")
                            && goodsField.getBoolean("SpecValue")) {
                          PrintUtils.printText(
                              PrintUtils.printTwoData(
                                  item.getString("BarCode"), item.getString("SpecValue") + "\n"));

                        } else if (goodsField.getBoolean("GoodsCode")) {
                          PrintUtils.printText(item.getString("GoodsCode") + "\n");
                        } else if (goodsField.getBoolean("BarCode")) {
                          PrintUtils.printText(item.getString("BarCode") + "\n");
                        } else if (goodsField.getBoolean("SpecValue")) {
                          PrintUtils.printText(item.getString("SpecValue") + "\n");
                        }
                        // Amounts use %.2f in the default locale, and the points suffix is added
                        // only when the integral is positive. Example: AuxPrice 12.5 with
                        // AuxSalesIntegral 30 prints 12.50+30积分, and with 0 it prints 12.50.
                        PrintUtils.printText(
                            PrintUtils.printThreeData(
                                String.format("%.2f", AuxPrice)
                                    + (AuxSalesIntegral > 0 ? "+" + AuxSalesIntegral + "积分" : ""),
                                String.format("%.2f", AuxQty) + item.getString("AuxUnit"),
                                String.format("%.2f", Payables)
                                    + (PayableIntegral > 0 ? "+" + PayableIntegral + "积分" : "")
                                    + "\n"));
                      }
                    }
                  }
                }

                // The rule is printed whenever the footer key exists, even if the array is empty.
                // Footer rows use the same number formatting as the header rows.
                if (list != null && list.hasKey("footer")) {
                  if (pageSpec == 58) {
                    printLineBy58();
                  } else {
                    printLineBy80();
                  }
                  ReadableArray footer = list.getArray("footer");
                  if (footer != null && footer.size() > 0) {
                    for (int index = 0; index < footer.size(); index++) {
                      ReadableMap item = footer.getMap(index);

                      PrintUtils.printText(
                          PrintUtils.printTwoData(
                              item.getString("name"),
                              (item.getType("value") == ReadableType.Number
                                      ? item.getDouble("value")
                                      : item.getString("value"))
                                  + "\n"));
                    }
                  }
                }

                // Trailing blank lines advance the paper past the last printed row.
                PrintUtils.printText("\n\n\n\n");
              }
            });
  }

  /**
   * Prints a fixed sample receipt on the pool, using the same width selection and command order as
   * printfPage. Only the spec and the title come from the caller.
   */
  public void printfTest(final int pageSpec, final String title) {
    MainApplication.getInstance()
        .getCachedThreadPool()
        .execute(
            new Runnable() {
              @Override
              public void run() {
                if (pageSpec == 58) {
                  PrintUtils.setPrinterWidthBy58(mPrinter);
                } else {
                  PrintUtils.setPrinterWidthBy80(mPrinter);
                }
                PrintUtils.selectCommand(PrintUtils.RESET);
                PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);

                PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
                PrintUtils.printText(title + "\n\n");

                PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
                PrintUtils.printText("桌号：1号桌\n\n");
                PrintUtils.selectCommand(PrintUtils.NORMAL);
                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
                PrintUtils.printText(PrintUtils.printTwoData("订单编号", "201507161515\n"));
                PrintUtils.printText(PrintUtils.printTwoData("点菜时间", "2022-02-14 10:46\n"));
                PrintUtils.printText(PrintUtils.printTwoData("上菜时间", "2022-02-14 11:46\n"));
                PrintUtils.printText(PrintUtils.printTwoData("人数：2人", "收银员：张三\n"));
                if (pageSpec == 58) {
                  printLineBy58();
                } else {
                  printLineBy80();
                }
                PrintUtils.selectCommand(PrintUtils.BOLD);
                PrintUtils.printText(PrintUtils.printThreeData("项目", "数量", "金额\n"));
                if (pageSpec == 58) {
                  printLineBy58();
                } else {
                  printLineBy80();
                }
                PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
                PrintUtils.printText(PrintUtils.printThreeData("面", "1", "0.00\n"));
                PrintUtils.printText(PrintUtils.printThreeData("米饭", "1", "6.00\n"));
                PrintUtils.printText(PrintUtils.printThreeData("铁板烧", "1", "26.00\n"));
                PrintUtils.printText(PrintUtils.printThreeData("一个测试", "1", "226.00\n"));
                PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊", "1", "2226.00\n"));
                // This row gives printThreeData a name and amounts longer than those in the rows
                // above.
                PrintUtils.printText(PrintUtils.printThreeData("牛肉面啊啊啊牛肉面啊啊啊", "888", "98886.00\n"));

                if (pageSpec == 58) {
                  printLineBy58();
                } else {
                  printLineBy80();
                }
                PrintUtils.printText(PrintUtils.printTwoData("合计", "53.50\n"));
                PrintUtils.printText(PrintUtils.printTwoData("抹零", "3.50\n"));
                if (pageSpec == 58) {
                  printLineBy58();
                } else {
                  printLineBy80();
                }
                PrintUtils.printText(PrintUtils.printTwoData("应收", "50.00\n"));
                if (pageSpec == 58) {
                  printLineBy58();
                } else {
                  printLineBy80();
                }
                PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);

                PrintUtils.printText("备注：不要辣、不要香菜");
                PrintUtils.printText("\n\n\n\n");
              }
            });
  }

  /**
   * Prints the rule for the 58 spec, while printLineBy80 prints a longer one. Callers choose
   * between them with the same spec == 58 test used for the width setup.
   */
  private void printLineBy58() {
    PrintUtils.printText("--------------------------------\n");
  }

  private void printLineBy80() {
    PrintUtils.printText("------------------------------------------------\n");
  }

  public static final int WIDTH_PIXEL = 384;
}
