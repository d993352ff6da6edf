/*
 * Chooses the map fragment to show. It returns a Google map fragment when both Google Play
 * services packages are installed. Otherwise it shows a caution toast and returns null, which
 * callers must handle.
 */
package com.wellelio.nutapp.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.ui.fragment.map.GoogleFragment;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 地图Fragment工厂.
 *
 */
public class MapFragmentFactory {

    public static BaseMapFragment getMapFragment(Context ctx) {
        if (checkGoogleService(ctx)) {
            return new GoogleFragment();
        } else {
            ToastUtils.showCaution(ctx, R.string.dmsg_miss_gms);
            return null;
        }
    }

    //谷歌服务是否存在
    private static boolean checkGoogleService(Context ctx) {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // so if either package is missing the catch returns false; both must be present.
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            ApplicationInfo gsfInfo = ctx.getPackageManager().getApplicationInfo("com.google.android.gsf", 0);
            return info != null && gsfInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
