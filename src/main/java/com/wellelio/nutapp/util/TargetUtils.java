/*
 * Answers build-flavor questions: which product family this build belongs to, which features it
 * shows, and which names, links and lists it uses. Every answer starts from isFlavor, a substring
 * test of BuildConfig.FLAVOR against the flavor-name constants. The per-family checks combine into
 * groups such as isShowOfficialApp, and some switches also consult device region or language
 * through GeneralUtil, installed packages, or the user manager. The name and URL pickers run
 * if/else chains where the first matching family wins and a default covers the rest. All methods
 * are static, and the class keeps no mutable state.
 */
package com.wellelio.nutapp.util;

import android.content.Context;

import com.wellelio.nutapp.BuildConfig;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.SdkBuildFlavorUtils;
import com.wellelio.nutapp.entity.ContactInfo;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.share.WechatShareUtils;

import java.util.ArrayList;
import java.util.List;

public class TargetUtils {
    /**
     * Each constant is matched by substring, not equality, against BuildConfig.FLAVOR, so a flavor
     * whose name contains one of these strings also passes that family's check.
     */
    private static final String FLAVOR_NAME_DEV = "nutDev";
    private static final String FLAVOR_NAME_NUT_WELLELIO = "nutWellelio";
    private static final String FLAVOR_NAME_NUT_GOOGLE = "nutGoogle";
    private static final String FLAVOR_NAME_NUT_BAIDU = "nutBaidu";
    private static final String FLAVOR_NAME_NUT_HUAWEI = "nutHuawei";
    private static final String FLAVOR_NAME_NUT_OPPO = "nutOppo";
    private static final String FLAVOR_NAME_NUT_VIVO = "nutVivo";
    private static final String FLAVOR_NAME_NUT_WDG = "nutWandoujia";
    private static final String FLAVOR_NAME_NUT_XIAOMI = "nutXiaomi";
    private static final String FLAVOR_NAME_NUT_YYB = "nutYingyongbao";
    private static final String FLAVOR_NAME_NUTAPP_GOOGLE = "nutappGoogle";

    private static final String FLAVOR_NAME_FINDTHING_WELLELIO = "findthingWellelio";
    private static final String FLAVOR_NAME_FINDTHING_GOOGLE = "findthingGoogle";

    private static final String FLAVOR_NAME_IMAGIC = "imagic";
    private static final String FLAVOR_NAME_HONEST = "honest";

    private static final String FLAVOR_NAME_MYSEEK_CHINA = "myseekChina";
    private static final String FLAVOR_NAME_MYSEEK_GOOGLE = "myseekGoogle";

    private static final String FLAVOR_NAME_AIRCARD_GOOGLE = "aircardGoogle";
    private static final String FLAVOR_NAME_REEMARK_GOOGLE = "reemarkGoogle";
    private static final String FLAVOR_NAME_FINDEASY_CHINA = "findeasyChina";
    private static final String FLAVOR_NAME_FINDEASY_GOOGLE = "findeasyGoogle";
    private static final String FLAVOR_NAME_TARGUSFINDER_GOOGLE = "targusfinderGoogle";
    private static final String FLAVOR_NAME_HYUNDAIKEYFINDER_GOOGLE = "hyundaikeyfinderGoogle";

    /**
     * Substring test against BuildConfig.FLAVOR ("reemarkGoogle"), not equality. "reemarkGoogle"
     * gives true and "nutGoogle" gives false, so among these constants only
     * FLAVOR_NAME_REEMARK_GOOGLE matches. A null argument throws NullPointerException.
     */
    public static boolean isFlavor(String flavorName) {
        return BuildConfig.FLAVOR.contains(flavorName);
    }

    /**
     * Covers the nut, honest, imagic, myseek and targusfinder families; none of them is among the
     * five families tested by isEnableFinderFeature.
     */
    public static boolean isEnableTrackerFeature() {
        return isEnableNutFeature() || isEnableHonestFeature() || isEnableImagicFeature()
                || isEnableMySeekFeature() || isEnableTargusFinderFeature();
    }

    public static boolean isEnableFinderFeature() {
        return isEnableFindthingFeature() || isEnableAirCardFeature() || isEnableReeMarkFeature()
                || isEnableFindEasyFeature() || isEnableHyundaiKeyFinderFeature();
    }

    /**
     * Only the hyundaikeyfinder flavor turns lost-and-found off; every other flavor returns false
     * here.
     */
    public static boolean isDisableLostAndFoundFeature() {
        return isEnableHyundaiKeyFinderFeature();
    }

    /**
     * Includes the dev flavor, so a dev build passes every check gated on this method, such as
     * third-party login, third-party push and the update check.
     */
    public static boolean isEnableNutFeature() {
        return isFlavor(FLAVOR_NAME_DEV)
            || isFlavor(FLAVOR_NAME_NUT_WELLELIO)
            || isFlavor(FLAVOR_NAME_NUT_GOOGLE)
            || isFlavor(FLAVOR_NAME_NUT_BAIDU)
            || isFlavor(FLAVOR_NAME_NUT_HUAWEI)
            || isFlavor(FLAVOR_NAME_NUT_OPPO)
            || isFlavor(FLAVOR_NAME_NUT_VIVO)
            || isFlavor(FLAVOR_NAME_NUT_WDG)
            || isFlavor(FLAVOR_NAME_NUT_XIAOMI)
            || isFlavor(FLAVOR_NAME_NUT_YYB)
            || isFlavor(FLAVOR_NAME_NUTAPP_GOOGLE);
    }

    public static boolean isEnableFindthingFeature() {
        return isFlavor(FLAVOR_NAME_FINDTHING_WELLELIO)
            || isFlavor(FLAVOR_NAME_FINDTHING_GOOGLE);
    }

    public static boolean isEnableHonestFeature() {
        return isFlavor(FLAVOR_NAME_HONEST);
    }

    public static boolean isEnableImagicFeature() {
        return isFlavor(FLAVOR_NAME_IMAGIC);
    }

    public static boolean isEnableMySeekFeature() {
        return isFlavor(FLAVOR_NAME_MYSEEK_CHINA)
            || isFlavor(FLAVOR_NAME_MYSEEK_GOOGLE);
    }

    public static boolean isEnableAirCardFeature() {
        return isFlavor(FLAVOR_NAME_AIRCARD_GOOGLE);
    }

    public static boolean isEnableReeMarkFeature() {
        return isFlavor(FLAVOR_NAME_REEMARK_GOOGLE);
    }

    /**
     * Either region variant of the findeasy flavor enables the family.
     */
    public static boolean isEnableFindEasyFeature() {
        return isFlavor(FLAVOR_NAME_FINDEASY_GOOGLE)
            || isFlavor(FLAVOR_NAME_FINDEASY_CHINA);
    }

    public static boolean isEnableTargusFinderFeature() {
        return isFlavor(FLAVOR_NAME_TARGUSFINDER_GOOGLE);
    }

    public static boolean isEnableHyundaiKeyFinderFeature() {
        return isFlavor(FLAVOR_NAME_HYUNDAIKEYFINDER_GOOGLE);
    }

    /**
     * True only for the nut and findthing families. Release notes, phone accounts, the store, the
     * beginner guide and the mini-program switch all build on this, so adding a family here
     * changes them together.
     */
    public static boolean isShowOfficialApp() {
        return isEnableNutFeature() || isEnableFindthingFeature();
    }

    /**
     * Either region or language is enough; for example, a device outside the China region with
     * Chinese as its language still gets true.
     */
    public static boolean isShowChinaBetaFeature(Context context) {
        return GeneralUtil.isChina(context) || GeneralUtil.isChinese(context);
    }

    public static boolean isShowThirdLogin() {
        return isEnableNutFeature();
    }

    /**
     * Requires an official build, and then only an English-language device, a device in the China
     * region, or a Chinese-language device.
     */
    public static boolean isEnablePhoneAccount(Context context) {
        return isShowOfficialApp() && (GeneralUtil.isEnglish(context) || GeneralUtil.isChina(context)
                || GeneralUtil.isChinese(context));
    }

    public static boolean isEnableThirdPush() {
        return isEnableNutFeature();
    }

    /**
     * Depends on language only, not on region, unlike isShowChinaBetaFeature.
     */
    public static boolean isShowLoginWithCode(Context context) {
        return isEnableNutFeature() && GeneralUtil.isChinese(context);
    }

    /**
     * The three conditions are evaluated on each call in order, and the user-manager check is
     * reached only when the flavor and language checks both pass.
     */
    public static boolean isShowMemberFeature(Context context) {
        return isEnableNutFeature()
                && (GeneralUtil.isEnglish(context) || GeneralUtil.isChinese(context))
                && MyUserManager.getInstance().isSupportMemberOpen();
    }

    /**
     * Official builds plus the findeasy family; isShowContactUs uses the same condition.
     */
    public static boolean isShowBeginnerGuide() {
        return isShowOfficialApp() || isEnableFindEasyFeature();
    }

    public static boolean isShowNativeHelp(Context context) {
        return isEnableNutFeature() && isShowChinaBetaFeature(context);
    }

    public static boolean isShowGetFreeNut(Context context) {
        return isShowOfficialApp() && isShowChinaBetaFeature(context);
    }

    public static boolean isShowReleaseNotes() {
        return isShowOfficialApp();
    }

    public static boolean isShowContactUs() {
        return isShowOfficialApp() || isEnableFindEasyFeature();
    }

    /**
     * SdkBuildFlavorUtils.enableCheckNewVersion() is tested first, so the flavor test is skipped
     * when it returns false.
     */
    public static boolean isEnableCheckUpdate() {
        return SdkBuildFlavorUtils.enableCheckNewVersion() && isEnableNutFeature();
    }

    /**
     * Also needs WechatShareUtils to report the app installed, so the same build can answer
     * differently from one device to another.
     */
    public static boolean isEnableWXMiniProgram(Context context) {
        return isShowOfficialApp() && WechatShareUtils.isAppInstalled(context);
    }

    /**
     * True when GeneralUtil reports any one of six countries: Indonesia, Singapore, the
     * Philippines, Malaysia, Thailand or Vietnam.
     */
    public static boolean isLazadaOfficialStore(Context context) {
        return GeneralUtil.isIndonesia(context)
                || GeneralUtil.isSingapore(context)
                || GeneralUtil.isPhilippines(context)
                || GeneralUtil.isMalaysia(context)
                || GeneralUtil.isThailand(context)
                || GeneralUtil.isVietnam(context);
    }

    /**
     * Official builds show the store either in the China region-or-language case or in any of the
     * six countries checked by isLazadaOfficialStore.
     */
    public static boolean isShowOfficialStore(Context context) {
        return isShowOfficialApp() && (isShowChinaBetaFeature(context) || isLazadaOfficialStore(context));
    }

    /**
     * Official builds get a deep link into the first of three store apps found installed, checked
     * in a fixed order. The third app's link depends on which of the six countries matches. If
     * none matches, the later web branch is skipped and the default address is returned. With none
     * of the apps installed, the China region or Chinese language gives a mobile web shop link.
     * Non-official builds always get the default address.
     */
    public static String getOfficialStoreUrl(Context context) {
        if (isShowOfficialApp()) {
            if (GeneralUtil.isPkgInstalled(context, "com.taobao.taobao")) {
                return "taobao://shop.m.taobao.com/shop/shop_index.htm?shop_id=135601756";
            } else if (GeneralUtil.isPkgInstalled(context, "com.tmall.wireless")) {
                return "tmall://page.tm/shop?shopId=135601756";
            } else if (GeneralUtil.isPkgInstalled(context, "com.lazada.android")) {
                if (GeneralUtil.isIndonesia(context)) {
                    return "lazada://www.lazada.co.id/shop/example-store";
                } else if (GeneralUtil.isMalaysia(context)) {
                    return "lazada://www.lazada.com.my/shop/example-store";
                } else if (GeneralUtil.isPhilippines(context)) {
                    return "lazada://www.lazada.com.ph/shop/example-store";
                } else if (GeneralUtil.isSingapore(context)) {
                    return "lazada://www.lazada.sg/shop/example-store";
                } else if (GeneralUtil.isThailand(context)) {
                    return "lazada://www.lazada.co.th/shop/example-store";
                } else if (GeneralUtil.isVietnam(context)) {
                    return "lazada://www.lazada.vn/shop/example-store";
                }
            } else if (GeneralUtil.isChina(context) || GeneralUtil.isChinese(context)) {
                return "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=135601756";
            }
        }

        return "http://www.vendor.example/";
    }

    /**
     * Starts from the nut name and replaces it only for a non-nut build, with the first matching
     * check winning. A findeasyGoogle build matches none of these six checks and keeps
     * "NutForNutale".
     */
    public static String userAgentTargetName() {
        String userAgent = "NutForNutale";
        if (!isEnableNutFeature()) {
            if (isEnableFindthingFeature()) {
                userAgent = "NutForFindthing";
            } else if (isEnableHonestFeature()) {
                userAgent = "NutForHonest";
            } else if (isEnableImagicFeature()) {
                userAgent = "NutForiMagic";
            } else if (isEnableMySeekFeature()) {
                userAgent = "NutForMySeek";
            } else if (isEnableAirCardFeature()) {
                userAgent = "NutForAirCard";
            } else if (isEnableReeMarkFeature()) {
                userAgent = "NutForReeMark";
            }
        }
        return userAgent;
    }

    /**
     * Covers all nine non-nut families in a fixed order; for example, a myseekChina build fails
     * the findthing, honest and imagic checks and returns "myseek".
     */
    public static String headerAppClientType() {
        String type = "nut";
        if (!isEnableNutFeature()) {
            if (isEnableFindthingFeature()) {
                type = "findthing";
            } else if (isEnableHonestFeature()) {
                type = "honest";
            } else if (isEnableImagicFeature()) {
                type = "imagic";
            } else if (isEnableMySeekFeature()) {
                type = "myseek";
            } else if (isEnableAirCardFeature()) {
                type = "aircard";
            } else if (isEnableReeMarkFeature()) {
                type = "reemark";
            } else if (isEnableFindEasyFeature()) {
                type = "findeasy";
            } else if (isEnableTargusFinderFeature()) {
                type = "targusfinder";
            } else if (isEnableHyundaiKeyFinderFeature()) {
                type = "hyundaikeyfinder";
            }
        }
        return type;
    }

    /**
     * The targusfinder family gets an empty string; all other builds get Config.URL_INTRODUCTION.
     */
    public static String introductionUrl() {
        return isEnableTargusFinderFeature() ? "" : Config.URL_INTRODUCTION;
    }

    /**
     * Starts from Config.URL_PRIVACY_AGREEMENT, which the nut, findthing, honest and aircard
     * families keep. The other families each get their own address, which is empty for
     * targusfinder.
     */
    public static String privacyPolicyUrl() {
        String url = Config.URL_PRIVACY_AGREEMENT;
        if (isEnableImagicFeature()) {
            url = "https://partner-a.example:8090/tracker/policy/index.html";
        } else if (isEnableMySeekFeature()) {
            url = "http://short.example/Rzu678";
        } else if (isEnableFindEasyFeature()) {
            url = "https://partner-b.example/privacy-policy";
        } else if (isEnableTargusFinderFeature()) {
            url = "";
        } else if (isEnableReeMarkFeature()) {
            url = "https://docs.example/app-client/tag/news/info/27";
        } else if (isEnableHyundaiKeyFinderFeature()) {
            url = "https://docs.example/app-client/tag/news/info/33";
        }
        return url;
    }

    /**
     * Follows the same branch order and the same families as privacyPolicyUrl, starting from
     * Config.URL_USE_CLAUSE.
     */
    public static String serviceTermsUrl() {
        String url = Config.URL_USE_CLAUSE;
        if (isEnableImagicFeature()) {
            url = "https://partner-a.example:8090/tracker/service/index.html ";
        } else if (isEnableMySeekFeature()) {
            url = "http://short.example/Rzu710";
        } else if (isEnableFindEasyFeature()) {
            url = "https://partner-b.example/terms-of-service-s2";
        } else if (isEnableTargusFinderFeature()) {
            url = "";
        } else if (isEnableReeMarkFeature()) {
            url = "https://docs.example/app-client/tag/news/info/28";
        } else if (isEnableHyundaiKeyFinderFeature()) {
            url = "https://docs.example/app-client/tag/news/info/34";
        }
        return url;
    }

    /**
     * A null context gives an empty list. Otherwise the list always holds four entries in one
     * order: phone, email, an entry labelled by R.string.me_edit_bind_wechat, and one with a fixed
     * name. The labels are the same in both branches, and only the info values depend on the
     * findeasy check.
     */
    public static List<ContactInfo> contactInfoList(Context context) {
        List<ContactInfo> contactInfoList = new ArrayList<>();
        if (context == null) {
            return contactInfoList;
        }

        if (isEnableFindEasyFeature()) {
            ContactInfo phone = new ContactInfo();
            phone.name = context.getString(R.string.login_with_phone_number);
            phone.info = "+10000000001";
            contactInfoList.add(phone);

            ContactInfo email = new ContactInfo();
            email.name = context.getString(R.string.login_with_email);
            email.info = "support@partner-b.example";
            contactInfoList.add(email);

            ContactInfo wechat = new ContactInfo();
            wechat.name = context.getString(R.string.me_edit_bind_wechat);
            wechat.info = "+10000000001";
            contactInfoList.add(wechat);

            ContactInfo whatsapp = new ContactInfo();
            whatsapp.name = "WhatsApp";
            whatsapp.info = "+10000000001";
            contactInfoList.add(whatsapp);
        } else {
            ContactInfo phone = new ContactInfo();
            phone.name = context.getString(R.string.login_with_phone_number);
            phone.info = "000-000-0000";
            contactInfoList.add(phone);

            ContactInfo email = new ContactInfo();
            email.name = context.getString(R.string.login_with_email);
            email.info = "service@vendor.example";
            contactInfoList.add(email);

            ContactInfo wechat = new ContactInfo();
            wechat.name = context.getString(R.string.me_edit_bind_wechat);
            wechat.info = "10000000002";
            contactInfoList.add(wechat);

            ContactInfo whatsapp = new ContactInfo();
            whatsapp.name = "WhatsApp";
            whatsapp.info = "+10000000003";
            contactInfoList.add(whatsapp);
        }
        return contactInfoList;
    }

    /**
     * Follows userAgentTargetName's order but without the aircard check, so an aircardGoogle build
     * keeps "nut" here while its user agent says "NutForAirCard".
     */
    public static String shareLinkAppName() {
        String name = "nut";
        if (!TargetUtils.isEnableNutFeature()) {
            if (TargetUtils.isEnableFindthingFeature()) {
                name = "findthing";
            } else if (TargetUtils.isEnableHonestFeature()) {
                name = "honest";
            } else if (TargetUtils.isEnableImagicFeature()) {
                name = "imagic";
            } else if (TargetUtils.isEnableMySeekFeature()) {
                name = "myseek";
            } else if (isEnableReeMarkFeature()) {
                name = "reemark";
            }
        }

        return name;
    }

    /**
     * Only findthing, honest and hyundaikeyfinder change the nut download link, and
     * hyundaikeyfinder gets an empty string. Every other non-nut family, such as myseek, keeps the
     * nut link.
     */
    public static String shareLinkAppDownloadUrl() {
        String url = "https://h5.vendor.example/app/download?app=nut";
        if (!isEnableNutFeature()) {
            if (isEnableFindthingFeature()) {
                url = "https://h5.vendor.example/app/download?app=findthing";
            } else if (isEnableHonestFeature()) {
                url = "https://h5.vendor.example/app/download?app=honest";
            } else if (isEnableHyundaiKeyFinderFeature()) {
                url = "";
            }
        }

        return url;
    }

    /**
     * Wallet for the myseek and aircard families, and key for every other build, including one
     * that matches no family check.
     */
    public static String defaultDeviceCategory() {
        return isEnableMySeekFeature() || isEnableAirCardFeature() ? DeviceCategory.WALLET.getCategoryName() : DeviceCategory.KEY.getCategoryName();
    }

    /**
     * Builds a new list on each call. Myseek builds get seven categories and all others get
     * twelve, and both lists start with KEY and end with OTHERS.
     */
    public static List<DeviceCategory> devicePickerCategory() {
        List<DeviceCategory> categories = new ArrayList<>();
        if (isEnableMySeekFeature()) {
            categories.add(DeviceCategory.KEY);
            categories.add(DeviceCategory.WALLET);
            categories.add(DeviceCategory.LAPTOP);
            categories.add(DeviceCategory.SUITCASE);
            categories.add(DeviceCategory.SATCHEL);
            categories.add(DeviceCategory.PET);
            categories.add(DeviceCategory.OTHERS);
        } else {
            categories.add(DeviceCategory.KEY);
            categories.add(DeviceCategory.WALLET);
            categories.add(DeviceCategory.LAPTOP);
            categories.add(DeviceCategory.SUITCASE);
            categories.add(DeviceCategory.SATCHEL);
            categories.add(DeviceCategory.PET);
            categories.add(DeviceCategory.UMBRELLA);
            categories.add(DeviceCategory.CAMERA);
            categories.add(DeviceCategory.REMOTE);
            categories.add(DeviceCategory.TOY);
            categories.add(DeviceCategory.PASSPORT);
            categories.add(DeviceCategory.OTHERS);
        }
        return categories;
    }
}
