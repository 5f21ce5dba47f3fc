/*
 * A controller implementation that only keeps the Context it was given.
 */
package cn.jalsavel.kssdk.controller;

import android.content.Context;

public class ControllerImpl implements KSController {

    private final Context mContext;

    public ControllerImpl(Context context) {
        mContext = context;
    }
}
