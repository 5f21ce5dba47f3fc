package cn.jalsavel.kssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Map;

public class KSUIUtil {

    /** Starts the class with each entry of params as an extra of the type it was given. */
    public static void openActivity(Context context, Map<String, Object> params, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // Starting from a context that is not an Activity needs NEW_TASK, since there is no task
        // to start into.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every value must be Serializable; any other value throws here before anything
            // starts.
            intent.putExtra(entry.getKey(), (Serializable) entry.getValue());
        }
        context.startActivity(intent);
    }
}
