/*
 * On any broadcast, sends the chat-service action. It then sets a one-shot wake-up alarm that
 * broadcasts the reboot action after a fixed interval.
 */
package com.allaren.ficc.easemob;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootChatService extends BroadcastReceiver {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private static final long IntervalMillis = 30*60*1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent nintent = new Intent("com.aimeizhuyi.chatservice");
        context.sendBroadcast(nintent);

        Intent rebootintent = new Intent("com.aimeizhuyi.reboot");
        PendingIntent pi = PendingIntent.getBroadcast(context, 1001, rebootintent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+IntervalMillis, pi);
    }
}
