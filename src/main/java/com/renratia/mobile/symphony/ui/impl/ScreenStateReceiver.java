/*
 * Tracks the screen state from screen-off and screen-on broadcasts in a static flag that any code
 * can read through IsScreenOn.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps track of whether the screen is on, from the screen on/off broadcasts.
 */
public class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * The field is volatile so that other threads see the value written by onReceive. It is true
     * until the first screen-off broadcast.
     */
    private static volatile boolean s_screenOn = true;

    public static boolean IsScreenOn() {
        return s_screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            s_screenOn = false;
        }
        else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            s_screenOn = true;
        }
        Log.d("Symphony", "ScreenStateReceiver::onReceive() - Screen on: " + s_screenOn);
    }
}
