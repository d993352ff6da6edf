package com.wellelio.nutapp.appwidget;

/**
 * The large device list widget; "Large" in the class name makes NutTrackerService draw the large
 * layout.
 */
public class DeviceWidgetLargeProvider extends DeviceWidgetProvider {
}
