package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stands in for the vivo push SDK receiver that an app declares in its manifest; VivoPushHelper
 * takes the vivo channel as usable only when an enabled receiver of this class (or a subclass) is
 * declared. The stand-in PushClient reports through its listeners and sends nothing here, so a
 * broadcast that reaches it is only logged.
 */
public class OpenClientPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OpenClientPushMessageReceiver", "onReceive " + intent.getAction());
    }
}
