/*
 * A base dialog fragment that pins its window to the bottom of the screen at full width. The
 * chosen item goes back through a listener that the caller sets before showing it.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A list of choices that slides up from the bottom; the choice goes to the listener.
 */
public class BottomListDialog extends DialogFragment {

    public interface OnBottomListTypeListener {
        void onTypeResult(String type, Bundle extras);
    }

    /**
     * Protected so that subclasses can report the choice. It stays null if no listener was set.
     */
    protected OnBottomListTypeListener mBottomListTypeListener;

    public void setOnBottomListTypeListener(OnBottomListTypeListener listener) {
        mBottomListTypeListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // getWindow can return null, so the layout is changed only when a window exists. The width
        // spans the screen and the height fits the content.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
