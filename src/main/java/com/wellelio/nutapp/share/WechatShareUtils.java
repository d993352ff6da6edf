/*
 * Reports whether the package named by WECHAT_PACKAGE is installed, leaving the check to
 * GeneralUtil.
 */
package com.wellelio.nutapp.share;

import android.content.Context;

import com.wellelio.nutapp.util.GeneralUtil;

public class WechatShareUtils {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isAppInstalled(Context context) {
        return GeneralUtil.isPkgInstalled(context, WECHAT_PACKAGE);
    }
}
