/*
 * Shows a holiday notification built from a JSON map of language codes to message texts, read from
 * the intent's MSG extra. It picks the entry for the device's default language, falls back to
 * "en", and sends a notification and an analytics event only when a non-empty message was found. A
 * title is passed only if it is non-empty too.
 */
package com.galvero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.managers.NotificationsManager;
import com.galvero.model.ddbb.Holidays;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

public class HolidayReceiver extends BroadcastReceiver {
    public static String MSG = "MSG";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("HolidayReceiver - onReceive");
        String msgs = intent.getStringExtra(MSG);

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Holidays.Text>>() {
        }.getType();
        HashMap<String, Holidays.Text> hashMap = null;
        try {
            // Malformed JSON is only logged, leaving hashMap null so nothing is shown; Gson also
            // returns null for a null string.
            hashMap = gson.fromJson(msgs, type);
        } catch (Exception ex) {
            Logger.debug("HolidayReceiver :" + ex.getMessage());
        }

        if (hashMap != null) {
            Holidays.Text holiday = hashMap.get(Locale.getDefault().getLanguage());

            String text = "";
            String title = "";
            if (holiday != null) {
                text = holiday.msg;
                title = holiday.title;
            } else {
                // Example: on a device set to "de" with only "en" and "fr" keys, the lookup misses
                // and "en" is used; if "en" is missing too, text stays empty and no notification
                // is sent.
                holiday = hashMap.get("en");
                if (holiday != null) {
                    text = holiday.msg;
                    title = holiday.title;
                }
            }

            if (!text.isEmpty()) {
                if (!title.isEmpty()) {
                    NotificationsManager.sendNotification(context, title, text, GalveroConstants.NOTIFICATION_TYPE_HOLIDAYS);
                } else {
                    NotificationsManager.sendNotification(context, text, GalveroConstants.NOTIFICATION_TYPE_HOLIDAYS);
                }
                AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(),
                        GlobalEnums.Action.NOTI_HOLIDAY_RECEIVED.getName());
            }
        }

    }


}
