package com.cyrano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the background work has answered (5 s at most). */
public class Looping {
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (!done.getAsBoolean()) {
      // Fails the test instead of hanging when nothing answers within 5 s.
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Posted callbacks run only when the main looper is idled.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }
}
