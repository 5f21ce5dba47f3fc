/*
 * Process-wide map from string keys to values held only through weak references: once nothing else
 * refers to a saved value it can be collected, and getData then returns null.
 */
package cn.jalsavel.kssdk;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DataHelper {

    private static final DataHelper helper = new DataHelper();

    Map<String, WeakReference<Object>> data;

    public static DataHelper getInstance() {
        return helper;
    }

    public DataHelper() {
        data = new HashMap<String, WeakReference<Object>>();
    }

    public void saveData(String key, Object value) {
        data.put(key, new WeakReference<Object>(value));
    }

    public Object getData(String key) {
        return data.get(key).get();
    }

}
