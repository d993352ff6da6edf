/*
 * Shows a bottom list with camera, gallery and cancel choices and puts the chosen photo into one
 * fixed cache file. The camera path gives that file's URI to the capture activity, which writes
 * into it. The gallery path copies the picked content into the same file after the result arrives.
 * onActivityResult then reports TYPE_CAMERA or TYPE_GALLERY through mBottomListTypeListener, with
 * KEY_PICK_PHOTO_PATH added only when the file exists, and closes the dialog.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.BuildConfig;
import com.wellelio.nutapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import timber.log.Timber;

public class PickPhotoBLDialog extends BottomListDialog implements View.OnClickListener {
    public static final String TYPE_CAMERA = "pick_photo_camera";
    public static final String TYPE_GALLERY = "pick_photo_gallery";
    /**
     * Bundle key whose value is the cache file's path; it is put only when that file exists.
     */
    public static final String KEY_PICK_PHOTO_PATH = "pick_photo_path";

    /**
     * These request codes tell onActivityResult which of the two launches returned.
     */
    public static final int REQUEST_CODE_PICK_FROM_CAMERA = 17;
    public static final int REQUEST_CODE_PICK_FROM_GALLERY = 18;

    private static final int BUFFER_SIZE = 8 * 1024;

    public static PickPhotoBLDialog newInstance() {
        return new PickPhotoBLDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_content_pick_photo, null);
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_gallery).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.tv_camera) {
            // open camera
            FragmentActivity activity = getActivity();
            // getActivity() is null once the fragment is detached, and without a Context no cache
            // file or URI can be built, so the dialog just closes.
            if (activity == null) {
                dismissDialog();
                return;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri fileUri = null;
            File saveFile = getImageCacheFile(activity);
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for that provider; the catch leaves fileUri null, so the
                    // dialog closes below.
                    fileUri = FileProvider.getUriForFile(activity, String.format("%s.fileprovider", BuildConfig.APPLICATION_ID), saveFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fileUri = Uri.fromFile(saveFile);
            }
            if (fileUri == null) {
                dismissDialog();
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                PackageManager packageManager = getActivity().getPackageManager();
                // Launches only if some activity can handle the capture intent; with none, the
                // dialog closes instead of failing inside startActivityForResult.
                List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    gotoActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
                } else {
                    dismissDialog();
                }
            }
        } else if (id == R.id.tv_gallery) {
            // open gallery
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            gotoActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
        } else if (id == R.id.tv_cancel) {
            dismissDialog();
        }
    }

    /**
     * A launch failure is only printed: no result arrives for that request, and the dialog stays
     * open.
     */
    private void gotoActivityForResult(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as backing out of the camera, closes the dialog without calling
        // the listener.
        if (resultCode != Activity.RESULT_OK) {
            dismissAllowingStateLoss();
            return;
        }

        String type = "";
        switch (requestCode) {
            // The camera already wrote into the cache file through EXTRA_OUTPUT, so nothing is
            // copied here.
            case REQUEST_CODE_PICK_FROM_CAMERA:
                type = TYPE_CAMERA;
                break;
            case REQUEST_CODE_PICK_FROM_GALLERY:
                // A failed copy is logged and its cache file deleted, so TYPE_GALLERY is still
                // reported but without the path key, which is added below only if the file exists.
                if (!copyPhotoFromGallery(getActivity(), data)) {
                    Timber.e("take picture from gallery error");
                    getImageCacheFile(getActivity()).delete();
                }
                type = TYPE_GALLERY;
                break;
            // An unknown request code leaves type empty, so the listener is skipped below.
            default:
                break;
        }
        if (!TextUtils.isEmpty(type) && mBottomListTypeListener != null) {
            Bundle bundle = new Bundle();
            File imageFile = getImageCacheFile(getActivity());
            if (imageFile.exists()) {
                bundle.putString(KEY_PICK_PHOTO_PATH, imageFile.getPath());
            }
            mBottomListTypeListener.onTypeResult(type, bundle);
        }
        dismissDialog();
    }

    /**
     * Called several times per pick, and each call rebuilds the same path, so the camera output,
     * the gallery copy and the reported path all refer to one file.
     */
    private File getImageCacheFile(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(directory, "temp_image.png");
    }

    private String getImageCacheFilePath(Context context) {
        return getImageCacheFile(context).getPath();
    }

    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        int bytesRead;
        // read returns -1 only at end of stream. Writing bytesRead rather than BUFFER_SIZE keeps
        // the last partial chunk exact; for example, 20000 bytes go out as 8192, 8192 and 3616.
        while ((bytesRead = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * A null intent or Uri throws inside the try and is caught, so the method returns false rather
     * than crashing. Both streams are closed either way.
     */
    private boolean copyPhotoFromGallery(Context context, Intent data) {
        // openInputStream resolves the picked content URI, and FileOutputStream truncates any
        // earlier image in the cache file before the copy starts.
        try (InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
             FileOutputStream fileOutputStream = new FileOutputStream(getImageCacheFilePath(context))) {
            copyStream(inputStream, fileOutputStream);
            return true;
        } catch (IOException e) {
            Timber.i(e, "when take picture from gallery");
        } catch (Exception e) {
            Timber.i(e, "when take picture from gallery");
        }
        return false;
    }

    /**
     * dismissAllowingStateLoss does not throw when state is already saved, which can be the case
     * while the camera or picker activity is in front.
     */
    private void dismissDialog() {
        dismissAllowingStateLoss();
    }
}
