/*
 * Shows an about screen built from the preferences_about XML. On creation it fills the summaries
 * of five preferences: the client version text, the build code, and the connected server's agent,
 * API version and status. Server details come from the application's connection manager. Each
 * server row shows a no-connection message when no server information is available. A preference
 * missing from the XML is logged and skipped rather than causing a failure.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.server.IServerInformation;

/**
 * A PreferenceActivity to display app version and server information
 */
public class AboutSettingsActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The preferences must be loaded before updateAboutInfo runs, since each setter looks its row
    // up by key and only logs an error if the row is absent.
    addPreferencesFromResource(R.xml.preferences_about);

    updateAboutInfo();
  }

  private String getClientVersion() {
    String appVersion;
    try {
      appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the version name falls back to "1.0".
      appVersion = "1.0";
      Log.e("Symphony", e.getMessage());
    }
    return appVersion;
  }

  private int getVersionCode() {
    // Stays 0 if the package lookup fails, so the build number row then shows "0".
    int versionCode = 0;
    try {
      versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("Symphony", e.getMessage());
    }
    return versionCode;
  }

  private void updateAboutInfo() {
    // The cast requires the app's Application class to implement ISymphonyApplication; otherwise
    // it throws ClassCastException.
    ISymphonyApplication application = (ISymphonyApplication) getApplication();

    // The label text is joined directly to the version name, so any separating space has to come
    // from the resource string.
    String appVersion = getResources().getString(R.string.settingsVersion) + getClientVersion();
    int versionCode = getVersionCode();
    // Read once here and shared by the three server setters; null means no server is connected.
    IServerInformation serverInformation = application.getConnectionManager().getConnectedServerInformation();

    setAboutSummary(appVersion);
    setServerInfo(serverInformation);
    setServerAPIInfo(serverInformation);
    setServerStatusInfo(serverInformation);
    setBuildNumber(versionCode);
  }

  private void setBuildNumber(int buildNumber) {
    Preference buildPref = findPreference("buildNumberPref");
    if (buildPref != null) {
      buildPref.setSummary(Integer.toString(buildNumber));
    } else {
      Log.e("Symphony", "AboutSettingsActivity::setBuildNumber() - Can't find buildNumberPref");
    }
  }

  private void setAboutSummary(String appVersion) {
    Preference aboutPref = findPreference("versionPref");
    if (aboutPref != null) {
      aboutPref.setSummary(appVersion);
    } else {
      Log.e("Symphony", "AboutSettingsActivity::setAboutSummary() - Can't find versionPref");
    }
  }

  private void setServerInfo(IServerInformation serverInformation) {
    Preference serverInfoPref = findPreference("serverInfoPref");
    if (serverInfoPref != null) {
      if (serverInformation == null) {
        serverInfoPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
      } else {
        serverInfoPref.setSummary(serverInformation.getServerAgent());
      }
    } else {
      Log.e("Symphony", "AboutSettingsActivity::setServerInfo() - Can't find serverInfoPref");
    }
  }

  private void setServerAPIInfo(IServerInformation serverInformation) {
    Preference serverAPIInfoPref = findPreference("serverAPIInfoPref");
    if (serverAPIInfoPref != null) {
      if (serverInformation == null) {
        serverAPIInfoPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
      } else {
        // Renders the integer API version, e.g. 3 becomes "API 3".
        serverAPIInfoPref.setSummary(String.format("API %d", serverInformation.getApiVersion()));
      }
    } else {
      Log.e("Symphony", "AboutSettingsActivity::setServerAPIInfo() - Can't find serverAPIInfoPref");
    }
  }

  private void setServerStatusInfo(IServerInformation serverInformation) {
    Preference serverStatusPref = findPreference("serverStatusPref");
    if (serverStatusPref != null) {
      if (serverInformation == null) {
        serverStatusPref.setSummary(getResources().getText(R.string.settingNoServerConnection));
      } else {
        // The server information supplies a string resource ID for its status, which is resolved
        // to display text here.
        serverStatusPref.setSummary(getResources().getText(serverInformation.getStatusResourceID()));
      }
    } else {
      Log.e("Symphony", "AboutSettingsActivity::setServerStatusInfo() - Can't find serverStatusPref");
    }
  }
}
