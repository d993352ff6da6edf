/*
 * Checks the product store behind ProductDataHelper: the bundled productIdList.json asset parses
 * into products that are written and read back with their firmware, and repeated writes of one
 * product id keep a single provider row whose firmware follows the newest write and the downloaded
 * file. The second test reads both through the helper's getters and straight through the
 * ContentResolver from the provider table.
 */
package com.wellelio.nutapp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.util.GeneralUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductDataHelperTest {
    private final ProductDataHelper helper = ProductDataHelper.getInstance();

    @Test
    public void bundledProductListIsStoredAsProductRows() throws Exception {
        // As the service reads it when no product is stored.
        JSONObject json = new JSONObject(GeneralUtil.getAssetResContent(NutTrackerApplication.getInstance(), "productIdList.json"));
        assertTrue(json.optInt("lastVersion") > 0);
        List<Product> products = GsonHelper.getInstance().fromJson(json.getJSONObject("data").optString("items"),
                new TypeToken<List<Product>>() {
                }.getType());
        assertTrue(products.size() >= 2);

        // The store must start empty here; any product already stored fails this check before
        // anything is written.
        assertTrue(helper.isEmpty());
        helper.updateLocalProduct(products);
        assertFalse(helper.isEmpty());
        for (Product product : products) {
            Product stored = helper.getProductById(product.productId);
            // The parse result is dropped: it only fails the test, with NumberFormatException,
            // when a stored firmware version is not a whole number.
            Integer.parseInt(stored.firmware.firmwareVersion);
            assertEquals(product.firmware.downloadUrl, stored.firmware.downloadUrl);
        }
    }

    @Test
    public void productsAndTheirFirmwareAreKeptInTheProviderTable() {
        Product product = new Product();
        product.productId = 7;
        product.firmware = new Firmware();
        product.firmware.firmwareVersion = "10";
        helper.updateLocalProduct(Collections.singletonList(product));
        product.firmware.firmwareVersion = "11";
        // Writing product 7 twice, the second time with version 11, must leave one row, checked
        // below, holding version 11.
        helper.updateLocalProduct(Collections.singletonList(product));

        Firmware downloaded = new Firmware();
        downloaded.firmwareVersion = "11";
        downloaded.localPath = "/data/firmware/tag-7-11.bin";
        // The downloaded firmware carries the local file path, which is expected inside the row's
        // LAST_FIRMWARE JSON text.
        helper.updateFirmwareOfProduct(7, downloaded);

        try (Cursor cursor = NutTrackerApplication.getInstance().getContentResolver()
                .query(Data.Product.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow(Data.Product.PRODUCT_ID)));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(Data.Product.LAST_FIRMWARE))
                    .contains("\"localPath\":\"/data/firmware/tag-7-11.bin\""));
        }
        assertEquals("11", helper.getProductById(7).firmware.firmwareVersion);
        // Product 8 was never written, so the lookup gives null rather than an empty product.
        assertNull(helper.getProductById(8));
    }
}
