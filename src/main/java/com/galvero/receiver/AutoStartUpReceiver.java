package com.galvero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvero.managers.GalveRoAlarmManager;
import com.galvero.utils.Logger;

/**
 * This class is responsible for scheduling the app's alarms again when it is received.
 */
public class AutoStartUpReceiver extends BroadcastReceiver {
    /**
     * Alarms are rescheduled on every broadcast this receiver gets. The intent action is never
     * checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("AutoStartUpReceiver - onReceive");

        scheduleAlarm(context);
    }

    private void scheduleAlarm(Context context) {
        GalveRoAlarmManager.scheduleAlarms(context);
    }

}
