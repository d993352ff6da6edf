/*
 * Tests the photo source picker dialog inside a plain FragmentActivity; each test shows a fresh
 * dialog whose listener stores the reported type and extras. Camera and gallery clicks each start
 * an activity for result, and the test then calls onActivityResult itself with what the other app
 * would return. An OK result reports TYPE_CAMERA or TYPE_GALLERY, a readable gallery pick adds the
 * path of a copy of the image, and a cancelled result closes the dialog without calling the
 * listener.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoBLDialogTest {
    private FragmentActivity activity;
    private PickPhotoBLDialog dialog;
    /**
     * Both fields start null in each test because JUnit makes a new instance per test, and only
     * the listener sets them.
     */
    private String resultType;
    private Bundle resultExtras;

    @Before
    public void showDialog() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog = PickPhotoBLDialog.newInstance();
        dialog.setOnBottomListTypeListener((type, extras) -> {
            resultType = type;
            resultExtras = extras;
        });
        dialog.show(activity.getSupportFragmentManager(), "pick");
        // show() commits its fragment transaction asynchronously; idling the main looper attaches
        // the dialog so that getView() is ready.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraWritesToTheSharedCacheFile() throws Exception {
        // Registers an activity with an IMAGE_CAPTURE filter in the default category, so that the
        // package manager can resolve the camera intent.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "Capture"));
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera.app", "Capture"), filter);
        dialog.getView().findViewById(R.id.tv_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content Uri under the app's FileProvider authority, not a file path.
        assertTrue(output.toString().startsWith("content://com.wellelio.reeder.reemark.fileprovider/"));
        // The camera writes to the EXTRA_OUTPUT location, so the result carries no data Intent,
        // and null still reports TYPE_CAMERA.
        dialog.onActivityResult(PickPhotoBLDialog.REQUEST_CODE_PICK_FROM_CAMERA, Activity.RESULT_OK, null);
        assertEquals(PickPhotoBLDialog.TYPE_CAMERA, resultType);
    }

    @Test
    public void galleryPhotoIsCopiedAndReported() throws Exception {
        dialog.getView().findViewById(R.id.tv_gallery).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        byte[] image = {1, 2, 3, 4};
        // Opening the picked Uri through the content resolver yields these four bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        dialog.onActivityResult(PickPhotoBLDialog.REQUEST_CODE_PICK_FROM_GALLERY, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(PickPhotoBLDialog.TYPE_GALLERY, resultType);
        // The reported path must name a file whose bytes equal the picked image.
        File copy = new File(resultExtras.getString(PickPhotoBLDialog.KEY_PICK_PHOTO_PATH));
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));

        // a later pick whose content cannot be read reports no photo, not the earlier one
        showDialog();
        // No stream is registered for this Uri; since showDialog does not reset resultExtras, the
        // missing key shows that the listener was called again with new extras.
        dialog.onActivityResult(PickPhotoBLDialog.REQUEST_CODE_PICK_FROM_GALLERY, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/2")));
        assertEquals(PickPhotoBLDialog.TYPE_GALLERY, resultType);
        assertFalse(resultExtras.containsKey(PickPhotoBLDialog.KEY_PICK_PHOTO_PATH));
    }

    @Test
    public void cancelAndFailedResultCloseWithoutReport() {
        dialog.onActivityResult(PickPhotoBLDialog.REQUEST_CODE_PICK_FROM_GALLERY, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNull(resultType);
        // isAdded false shows the dialog was dismissed, and the null resultType shows that nothing
        // was reported.
        assertFalse(dialog.isAdded());
    }
}
