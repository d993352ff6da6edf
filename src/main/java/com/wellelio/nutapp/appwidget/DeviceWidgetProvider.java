package com.wellelio.nutapp.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * The device list widget. NutTrackerService draws it: on each update the ids of all device
 * widgets (this size and the large one) are saved and handed to the service.
 */
public class DeviceWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int[] ids = IntStream.concat(
                Arrays.stream(appWidgetManager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class))),
                Arrays.stream(appWidgetManager.getAppWidgetIds(new ComponentName(context, DeviceWidgetLargeProvider.class))))
                .toArray();
        PrefUtils.saveDeviceAppWidgetIds(context, ids);
        Intent intent = new Intent(context, NutTrackerService.class);
        intent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE");
        intent.putExtra("app_widget_ids", ids);
        context.startService(intent);
    }
}
