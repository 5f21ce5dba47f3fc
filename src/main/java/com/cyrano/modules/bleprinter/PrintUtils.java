package com.cyrano.modules.bleprinter;

import com.android.print.sdk.PrinterInstance;

import java.nio.charset.Charset;

/** ESC/POS text and commands, sent to the printer chosen by setPrinterWidthBy58/80. */
public class PrintUtils {
  /**
   * Chinese characters take two bytes in GBK and ASCII takes one, which is what columns counts.
   */
  private static final Charset GBK = Charset.forName("GBK");

  public static final byte[] RESET = {0x1b, 0x40};
  public static final byte[] ALIGN_LEFT = {0x1b, 0x61, 0};
  public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 1};
  public static final byte[] LINE_SPACING_DEFAULT = {0x1b, 0x32};
  public static final byte[] DOUBLE_HEIGHT_WIDTH = {0x1d, 0x21, 0x11};
  public static final byte[] NORMAL = {0x1d, 0x21, 0};
  public static final byte[] BOLD = {0x1b, 0x45, 1};
  public static final byte[] BOLD_CANCEL = {0x1b, 0x45, 0};

  /**
   * Shared by all callers, and the last setter called wins. selectCommand and printText need a
   * setter to have run first.
   */
  private static PrinterInstance printer;
  /** Columns in one line: 32 at the 58 width, 48 at the 80 width. */
  private static int lineWidth = 32;

  public static void setPrinterWidthBy58(PrinterInstance mPrinter) {
    printer = mPrinter;
    lineWidth = 32;
  }

  public static void setPrinterWidthBy80(PrinterInstance mPrinter) {
    printer = mPrinter;
    lineWidth = 48;
  }

  public static void selectCommand(byte[] command) {
    printer.sendByteData(command);
  }

  public static void printText(String text) {
    printer.sendByteData(text.getBytes(GBK));
  }

  /** {@code left} at the start, {@code right} ending at the last column. */
  public static String printTwoData(String left, String right) {
    // A trailing "\n" is moved after the padding and does not count as a column.
    String end = right.endsWith("\n") ? "\n" : "";
    right = right.substring(0, right.length() - end.length());
    // Worked example at 32 columns: "合计" is 4 and "7.00" is 4, which leaves 24 spaces.
    int space = lineWidth - columns(left) - columns(right);
    if (space < 1) {
      // Too long for one line: the right text goes right-aligned on a line of its own.
      return left + "\n" + printTwoData("", right + end);
    }
    return left + spaces(space) + right + end;
  }

  /** {@code left} at the start, {@code middle} centred, {@code right} ending at the last column. */
  public static String printThreeData(String left, String middle, String right) {
    String end = right.endsWith("\n") ? "\n" : "";
    right = right.substring(0, right.length() - end.length());
    // Integer division rounds down, so an odd leftover column goes to the right side.
    int middleStart = (lineWidth - columns(middle)) / 2;
    if (columns(left) >= middleStart) {
      // The left text overruns its column: it takes a line of its own.
      return left + "\n" + printThreeData("", middle, right + end);
    }
    // Worked example at 32 columns: left "可乐" is 4, middle "x2" is 2 and right "7.0" is 3.
    // middleStart is 15, giving 11 spaces, then 32-15-2-3 = 12, a full 32.
    int rightSpace = lineWidth - middleStart - columns(middle) - columns(right);
    return left
        + spaces(middleStart - columns(left))
        + middle
        + spaces(Math.max(1, rightSpace))
        + right
        + end;
  }

  /** Printer columns: a GBK character of two bytes takes two. */
  private static int columns(String text) {
    // A character GBK cannot encode becomes a one-byte '?'.
    return text.getBytes(GBK).length;
  }

  private static String spaces(int count) {
    // Every caller passes at least 1; a negative count would throw.
    return new String(new char[count]).replace('\0', ' ');
  }
}
