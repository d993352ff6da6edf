/*
 * Reads and writes the product table through the application's ContentResolver, so the
 * DataProvider's change notifications reach observers. Each product is stored as its id plus its
 * firmware serialized to JSON with GsonHelper, and getProductById turns that JSON back into a
 * Firmware. The single instance keeps no state of its own: each call asks the provider afresh.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.Product;

import java.util.List;

/**
 * The known products, kept as rows of the provider's Data.Product table (one per product id, the
 * latest firmware as its JSON).
 */
public class ProductDataHelper {
    private static final ProductDataHelper INSTANCE = new ProductDataHelper();
    /**
     * Selection with one argument, the product id passed as a string.
     */
    private static final String BY_PRODUCT_ID = Data.Product.PRODUCT_ID + "=?";

    public static ProductDataHelper getInstance() {
        return INSTANCE;
    }

    private ContentResolver resolver() {
        return NutTrackerApplication.getInstance().getContentResolver();
    }

    public boolean isEmpty() {
        try (Cursor cursor = resolver().query(Data.Product.CONTENT_URI, new String[]{Data.Product._ID}, null, null, null)) {
            // A null cursor counts as empty too.
            return cursor == null || cursor.getCount() == 0;
        }
    }

    /**
     * Each product replaces the stored row of its product id; others stay.
     */
    public void updateLocalProduct(List<Product> products) {
        // An empty list gives a zero-length array, so nothing is inserted.
        ContentValues[] rows = new ContentValues[products.size()];
        for (int i = 0; i < rows.length; i++) {
            Product product = products.get(i);
            rows[i] = new ContentValues();
            rows[i].put(Data.Product.PRODUCT_ID, product.productId);
            // Only these two columns are set; since the provider replaces a clashing row, the
            // product's other columns come back null.
            rows[i].put(Data.Product.LAST_FIRMWARE, toJson(product.firmware));
        }
        resolver().bulkInsert(Data.Product.CONTENT_URI, rows);
    }

    /**
     * Null for an unknown product.
     */
    public Product getProductById(int productId) {
        try (Cursor cursor = resolver().query(Data.Product.CONTENT_URI, null, BY_PRODUCT_ID,
                new String[]{String.valueOf(productId)}, null)) {
            // The unique product id column allows at most one matching row.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Product product = new Product();
            product.productId = cursor.getInt(cursor.getColumnIndexOrThrow(Data.Product.PRODUCT_ID));
            product.firmware = GsonHelper.getClassFromJsonString(
                    cursor.getString(cursor.getColumnIndexOrThrow(Data.Product.LAST_FIRMWARE)), Firmware.class);
            return product;
        }
    }

    public void updateFirmwareOfProduct(int productId, Firmware firmware) {
        ContentValues values = new ContentValues();
        values.put(Data.Product.LAST_FIRMWARE, toJson(firmware));
        // For an id with no row nothing changes and no row is created.
        resolver().update(Data.Product.CONTENT_URI, values, BY_PRODUCT_ID, new String[]{String.valueOf(productId)});
    }

    private static String toJson(Firmware firmware) {
        // A null firmware is stored as SQL NULL rather than as JSON text.
        return firmware == null ? null : GsonHelper.getInstance().toJson(firmware);
    }
}
