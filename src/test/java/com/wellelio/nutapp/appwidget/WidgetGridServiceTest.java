/*
 * Stores two devices through DatabaseManager, then builds WidgetGridLargeService with Robolectric.
 * Its RemoteViewsFactory is driven in the order a widget host uses: onCreate, onDataSetChanged,
 * then getCount and getViewAt. Each item is inflated for real, so its name text and the fill-in
 * intent kept on the item view can be read back.
 */
package com.wellelio.nutapp.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.service.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetGridServiceTest {
    /** Hidden RemoteViews flag the widget host sets on collection items; fill-ins apply only there
     *  (the item then carries its click response, holding the fill-in intent, as a view tag). */
    private static final int FLAG_WIDGET_IS_COLLECTION_CHILD = 2;

    @Test
    public void gridListsTheStoredDevicesEachFillingInItsFindAction() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager databaseManager = new DatabaseManager(context);
        // Each name is derived from its id, as in "Keys tag-1", so every item's text can be
        // matched against the device_id in its own fill-in intent.
        for (String id : new String[]{"tag-1", "tag-2"}) {
            Nut nut = new Nut();
            nut.bleDeviceId = id;
            nut.name = "Keys " + id;
            databaseManager.insertNutToDB(nut);
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetGridLargeService.class)
                .create().get().onGetViewFactory(new Intent());
        factory.onCreate();
        // getCount is read only after onDataSetChanged, the call a host makes before asking for
        // items.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());

        for (int i = 0; i < 2; i++) {
            RemoteViews views = factory.getViewAt(i);
            assertEquals(R.layout.widget_item_device_gird_large, views.getLayoutId());
            // The flag is set on each item before apply, as the host would set it, so that apply
            // attaches the click response read below.
            views.addFlags(FLAG_WIDGET_IS_COLLECTION_CHILD);
            View item = views.apply(context, new FrameLayout(context));
            String name = ((TextView) item.findViewById(R.id.item_device_name)).getText().toString();
            Object response = item.findViewById(R.id.item_widget).getTag(com.android.internal.R.id.fillInIntent);
            // The response object keeps its intent in the field mFillIntent, which is read here by
            // reflection.
            Intent fillIn = ReflectionHelpers.getField(response, "mFillIntent");
            // The order of the items is not asserted. Whichever item is at i, the intent for "Keys
            // tag-2" must carry device_id "tag-2" along with the find flag.
            assertEquals(name, "Keys " + fillIn.getStringExtra("device_id"));
            assertTrue(fillIn.getBooleanExtra("action_find_device", false));
        }
    }
}
