package com.vivo.push.whitelist;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 白名单
 */
public final class PackageWhitelist {

  /**
   * 可信包名
   */
  private static String[] trustedPackages = new String[] {
      "com.vivo.pushservice",
      "com.vivo.pushdemo.test",
      "com.vivo.sdk.test",
      "com.vivo.hybrid",
  };

  /**
   * 白名单服务 单例模式
   */
  private PackageWhitelist() {
    // Runs after the null field initializer and fills the list from the trusted package names.
    packages = new ArrayList<String>(Arrays.asList(trustedPackages));
  }

  public static PackageWhitelist getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private static final class InstanceHolder {
    /**
     * Created on the first getInstance call; class initialization runs this once.
     */
    private static PackageWhitelist INSTANCE = new PackageWhitelist();
  }

  /**
   * 白名单包名
   */
  private ArrayList<String> packages = null;

  /**
   * 获取白名单
   *
   * @return List<String> 包名列表
   */
  public final ArrayList<String> getPackages() {
    // Returns a copy, so callers cannot change the internal list.
    return new ArrayList<String>(packages);
  }

  public final boolean hasPackages() {
    return packages != null && packages.size() != 0;
  }
}
