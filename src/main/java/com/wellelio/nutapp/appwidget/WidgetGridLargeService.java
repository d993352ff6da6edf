package com.wellelio.nutapp.appwidget;

import com.wellelio.nutapp.R;

/**
 * The grid of the large device widget: the same devices with larger items.
 */
public class WidgetGridLargeService extends WidgetGridService {

    @Override
    protected int getItemLayout() {
        return R.layout.widget_item_device_gird_large;
    }
}
