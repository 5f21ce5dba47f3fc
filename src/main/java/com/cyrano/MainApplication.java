package com.cyrano;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainApplication extends Application {
  /**
   * Null until onCreate has run; getInstance returns whatever was set last.
   */
  private static MainApplication instance;
  private ExecutorService cachedThreadPool;

  public static MainApplication getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  /** One cached pool for the app's background work, created on first use. */
  public synchronized ExecutorService getCachedThreadPool() {
    // Synchronized so that threads racing on first use still create a single pool.
    if (cachedThreadPool == null) {
      cachedThreadPool = Executors.newCachedThreadPool();
    }
    return cachedThreadPool;
  }
}
