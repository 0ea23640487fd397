package com.ixvivio.smartcontroller.Entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * USB receiver, posts a USB event on any received broadcast
 */
public class USBBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received intent posts the same event; the intent's action and extras are not read.
        EventBus.getDefault().post(new MessageEvent(null, MessageEvent.NEED_RESCAN_EVENT, null));
    }
}
