/*
 * Supplies the list shown in the device widget's grid. The launcher binds to the service, which
 * makes a factory for the item layout that getItemLayout returns. The factory reloads every stored
 * device from the database whenever the grid's data changes, shows each device by name and gives
 * it a fill-in intent that carries the device's id.
 */
package com.wellelio.nutapp.appwidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.service.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the device widget's grid with the stored devices. A tap on a device fills in the grid's
 * template intent (NutTrackerService's find-device action) with the device's id, so the device
 * rings.
 */
public class WidgetGridService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Subclasses change only the layout; the factory and its data stay the same.
        return new DeviceGridFactory(getApplicationContext(), getItemLayout());
    }

    protected int getItemLayout() {
        return R.layout.widget_item_device_gird;
    }

    static class DeviceGridFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mItemLayout;
        /**
         * Starts empty so getCount is 0 before the first load.
         */
        private List<Nut> mNuts = new ArrayList<>();

        DeviceGridFactory(Context context, int itemLayout) {
            mContext = context;
            mItemLayout = itemLayout;
        }

        @Override
        public void onCreate() {
            // the devices are loaded in onDataSetChanged
        }

        /**
         * Runs on a binder thread, where the database may be read synchronously.
         */
        @Override
        public void onDataSetChanged() {
            List<Nut> nuts = new DatabaseManager(mContext).loadNuts();
            // A null load shows an empty grid instead of failing in getCount.
            mNuts = nuts != null ? nuts : new ArrayList<>();
        }

        @Override
        public void onDestroy() {
            mNuts.clear();
        }

        @Override
        public int getCount() {
            return mNuts.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The position comes from the list that onDataSetChanged last set.
            Nut nut = mNuts.get(position);
            RemoteViews views = new RemoteViews(mContext.getPackageName(), mItemLayout);
            views.setTextViewText(R.id.item_device_name, nut.name);
            Intent fillIn = new Intent();
            // These extras are merged into the grid's template intent, so one pending intent
            // serves every cell.
            fillIn.putExtra("device_id", nut.bleDeviceId);
            fillIn.putExtra("action_find_device", true);
            views.setOnClickFillInIntent(R.id.item_widget, fillIn);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null makes the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, and hasStableIds returns false, because a reload may reorder the
            // devices.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
