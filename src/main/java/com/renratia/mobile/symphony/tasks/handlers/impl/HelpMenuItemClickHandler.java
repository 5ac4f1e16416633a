/*
 * Opens a help web page when the menu item is clicked. The helpUrl string resource is used as a
 * format template, filled with the app's version name and the default locale's language tag, then
 * viewed through an ACTION_VIEW intent started from the stored context. The template is read once
 * in the constructor.
 */
package com.renratia.mobile.symphony.tasks.handlers.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.renratia.mobile.symphony.R;

import java.util.Locale;

/**
 * A menu item click handler to provide help information
 */
public class HelpMenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
  private static final String TAG = "Symphony";
  private final String HELP_URL;
  private Context mContext;

  /**
   * Rejects a null context up front, because the constructor reads the template from its resources
   * right away and every click starts an activity from it.
   */
  public HelpMenuItemClickHandler(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context");
    }

    mContext = context;
    HELP_URL = mContext.getResources().getString(R.string.helpUrl);
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    onHelpClicked();
    // Returning true marks the click as handled, so it is not passed on to other handlers.
    return true;
  }

  private void onHelpClicked() {
    Log.d(TAG, "HelpMenuItemClickHandler::onHelpClicked() - Help button clicked.");

    Intent helpIntent = new Intent(Intent.ACTION_VIEW);
    helpIntent.setData(getHelpUri());
    mContext.startActivity(helpIntent);
  }

  private Uri getHelpUri() {
    // The version name fills the template's first argument and the locale tag its second; e.g.
    // version 2.3 under locale en-GB gives format(template, "2.3", "en-GB").
    return Uri.parse(String.format(HELP_URL, getAppVersion(), getLocaleString()));
  }

  public String getAppVersion() {
    String appVersion;
    try {
      // Flags 0 ask only for basic package info, which is enough for versionName; if the app's own
      // package is not found, the version falls back to "1.0".
      appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      appVersion = "1.0";
      Log.e(TAG, e.getMessage());
    }

    return appVersion;
  }

  private int getVersionCode() {
    PackageInfo info = getPackageInfo();
    if (info == null) {
      return -1;
    }

    return info.versionCode;
  }

  private PackageInfo getPackageInfo() {
    PackageInfo info;
    try {
      info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      info = null;
      Log.e(TAG, "Name not found", e);
    }
    return info;
  }

  private String getLocaleString() {
    Locale currentLocale = Locale.getDefault();
    String localeString = currentLocale.toLanguageTag();
    // Only US English is shortened to plain "en"; any other tag, e.g. "fr-CA", passes through
    // unchanged.
    if (localeString.equals("en-US")) {
      localeString = "en";
    }

    return localeString;
  }
}
