/*
 * Keeps the library's remote configuration and the user's identity. The configuration is a
 * string-keyed map serialized with Java object streams to a file under the app's files directory.
 * getConfigs loads and caches that map lazily, and persistConfigs replaces both the cache and the
 * file. handleRemoteConfigs persists fetched values and then records the fetch time in shared
 * preferences, which initConfigs reads to decide whether to start a GetConfigsTask. The user's
 * name and email come from shared preferences first, then fall back to the device profile and
 * accounts.
 */
package com.talvivel.android.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.GetConfigsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Configs {
  public final static String KEY_REWARD_ID = "talvivel_reward_id";
  public final static String KEY_DISPLAY_REWARD_VIEW = "talvivel_display_reward_view";

  public final static String KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_DEFAULT_BUTTON_LABEL = "talvivel_contacts_view_instant_feedback_default_button_label";
  public final static String KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_ACTIVE_BUTTON_LABEL = "talvivel_contacts_view_instant_feedback_active_button_label";
  public final static String KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_UNIT_PRICE_MULTIPLIER = "talvivel_contacts_view_instant_feedback_unit_price_multiplier";

  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance, so
   * every caller shares the cached map.
   */
  private static Configs _instance = new Configs();
  /**
   * Null until a file read succeeds or persistConfigs runs; while it is null, getConfigs reads the
   * file again on every call.
   */
  private HashMap<String, Object> _configs;

  public static Configs getInstance() {
    return _instance;
  }

  private Configs() {

  }

  /**
   * Only when the key is absent does this fall back to a bundled string resource, and only for the
   * three contacts-view keys, matched ignoring case. Any other missing key yields null. The stored
   * object is cast to String.
   */
  public String getConfig(String key) {
    String value = (String) getConfigs().get(key);
    if (value == null) {
      if (key.equalsIgnoreCase(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_DEFAULT_BUTTON_LABEL)) {
        value = TalvivelService.getInstance().getContext()
            .getString(R.string.talvivel_contacts_view_instant_feedback_default_button_label);
      } else if (key
          .equalsIgnoreCase(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_ACTIVE_BUTTON_LABEL)) {
        value = TalvivelService.getInstance().getContext()
            .getString(R.string.talvivel_contacts_view_instant_feedback_active_button_label);
      } else if (key
          .equalsIgnoreCase(Configs.KEY_CONTACTS_VIEW_INSTANT_FEEDBACK_UNIT_PRICE_MULTIPLIER)) {
        value = TalvivelService.getInstance().getContext()
            .getString(R.string.talvivel_contacts_view_instant_feedback_unit_price_multiplier);
      }
    }
    return value;
  }

  public String getDefaultUrl() {
    return getConfig("talvivel_default_url");
  }

  public HashMap<String, Object> getConfigs() {
    if (_configs != null) {
      return _configs;
    } else {
      String configPath = TalvivelService.getInstance().getContext().getFilesDir() + File.separator
          + Constants.TALVIVEL_BASE_PATH + File.separator + Constants.TALVIVEL_CONFIGS_PATH;
      File configFile = new File(configPath);
      // A missing file is not cached: each call returns a fresh empty map, so writes to it are
      // lost and the next call checks the file again.
      if (!configFile.exists()) {
        TalvivelService.log(Constants.LOG_LEVEL.INFO,
            "Configs - no configs file, start with empty configs.");
        return new HashMap<String, Object>();
      } else {
        try {
          FileInputStream file = new FileInputStream(configFile);
          try {
            ObjectInputStream input = new ObjectInputStream(file);
            _configs = (HashMap) input.readObject();
          } finally {
            file.close();
          }
        } catch (Exception e) {
          // On a read or cast failure _configs stays null and an empty map is returned, so the
          // load is retried on the next call.
          TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Configs - failed to read local configs.");
          e.printStackTrace();
          return new HashMap<String, Object>();
        }
        return _configs;
      }
    }
  }

  /**
   * The in-memory cache is updated before the write, so after a failed write the new values are
   * still used in this process while false is returned. Null input changes nothing and returns
   * false.
   */
  public boolean persistConfigs(HashMap<String, Object> configs) {
    boolean persisted = false;
    if (configs != null) {
      _configs = configs;
      String configPath = TalvivelService.getInstance().getContext().getFilesDir() + File.separator
          + Constants.TALVIVEL_BASE_PATH + File.separator + Constants.TALVIVEL_CONFIGS_PATH;
      File configFile = new File(configPath);

      try {
        // Overwrites the whole file with one serialized object, so every value in the map must be
        // serializable for the write to succeed.
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(configFile));

        try {
          output.writeObject(configs);
        } finally {
          output.close();
        }
        persisted = true;
      } catch (Exception e) {
        TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Configs - failed to persist configs locally.");
        e.printStackTrace();
      }
    }
    return persisted;
  }

  /**
   * Skips the fetch only when it is not forced, a fetch time has been recorded, and the gap from
   * that fetch to the last recorded start is below the update frequency. For example, a fetch at
   * 1000 and a start at 1500 skip only if 500 is under the frequency. Otherwise a GetConfigsTask
   * is run through the service.
   */
  public void initConfigs(boolean forceFetch) {
    long lastStart = SystemInfo.getInstance().getStartTimeLong();
    long lastFetchedConfigs = getLastFetchedConfigs();
    if (!forceFetch && lastFetchedConfigs > 0 && (lastStart - lastFetchedConfigs < Constants.TALVIVEL_CONFIGS_UPDATE_FREQUENCY)) {
      TalvivelService.log(Constants.LOG_LEVEL.INFO, "Configs - configs still fresh, skip updating");
      return;
    }
    GetConfigsTask task = new GetConfigsTask();
    TalvivelService.getInstance().runTask(task);
  }

  /**
   * Returns 0 when no fetch was ever recorded, which initConfigs reads as never fetched; mode 0
   * opens the private preferences file.
   */
  protected long getLastFetchedConfigs() {
    return TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0).getLong(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_LAST_FETCHED_CONFIGS, 0);
  }

  protected void setLastFetchedConfigs(Long timestamp) {
    SharedPreferences sharedPreferences = TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putLong(Constants.TALVIVEL_SHARED_PREFERENCE_KEY_LAST_FETCHED_CONFIGS, timestamp);
    // commit writes synchronously, so the timestamp is stored by the time this returns.
    editor.commit();

  }

  /**
   * The fetch time is recorded only after the file write succeeds, so a failed write makes
   * initConfigs fetch again next time. A null map keeps the current configs untouched.
   */
  public void handleRemoteConfigs(HashMap<String, Object> remoteConfigs) {
    if (remoteConfigs == null) {
      TalvivelService.log(Constants.LOG_LEVEL.WARN, "Configs - remote config was NULL.");
    } else {
      TalvivelService.log(Constants.LOG_LEVEL.INFO,
          "Configs - updating values from remote: " + remoteConfigs.toString());
      if (persistConfigs(remoteConfigs)) {
        setLastFetchedConfigs(SystemInfo.getInstance().getCurrentTimeLong());
      }
    }
  }

  /**
   * The device lookup runs on every call while the stored name is null or empty; its result is not
   * saved back.
   */
  public String getUserName() {
    String userName = TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0).getString(Constants.TALVIVEL_USER_NAME, null);

    // Fall back to the name stored on the device
    if (TextUtils.isEmpty(userName)) {
      userName = getUserNameFromDevice();
    }

    return userName;
  }

  /**
   * The device lookup runs on every call while the stored email is null or empty; its result is
   * not saved back.
   */
  public String getUserEmail() {
    String userEmail = TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0).getString(Constants.TALVIVEL_USER_EMAIL, null);

    // Fall back to the device's Google account
    if (TextUtils.isEmpty(userEmail)) {
      userEmail = getUserEmailFromDevice();
    }

    return userEmail;
  }

  /**
   * Saving null or an empty string makes getUserName fall back to the device again; setUserEmail
   * behaves the same for email.
   */
  public void setUserName(String userName) {
    SharedPreferences sharedPreferences = TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(Constants.TALVIVEL_USER_NAME, userName);
    editor.commit();
  }

  public void setUserEmail(String userEmail) {
    SharedPreferences sharedPreferences = TalvivelService.getInstance().getContext()
        .getSharedPreferences(Constants.TALVIVEL_SHARED_PREFERENCE_NAME, 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(Constants.TALVIVEL_USER_EMAIL, userEmail);
    editor.commit();
  }

  @TargetApi(14)
  public String getUserNameFromDevice() {
    String result = null;
    // When simulating a missing account, this returns null before the profile is read.
    if (Simulate.getHasUserAccount() == false) {
      TalvivelService.log(Constants.LOG_LEVEL.INFO, "Simulating User doesn't have google account.");
      return result;
    }

    // The profile provider is queried only when Utils.hasICS() is true; otherwise null is
    // returned.
    if (Utils.hasICS() == true) {
      Cursor cursor = TalvivelService.getInstance().getContext().getContentResolver()
          .query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
      int count = cursor.getCount();
      String[] columnNames = cursor.getColumnNames();
      // Only the first profile row is read. Columns are walked in cursor order, and the first
      // non-empty display_name or display_name_alt, matched ignoring case, is returned, whichever
      // of the two comes first.
      if (count > 0) {
        cursor.moveToFirst();
        for (int j = 0; j < columnNames.length; j++) {
          String columnName = columnNames[j];
          String columnValue = cursor.getString(cursor.getColumnIndex(columnName));

          if (columnName.equalsIgnoreCase("display_name")) {
            if (!TextUtils.isEmpty(columnValue)) {
              // Every exit path closes the cursor before returning.
              cursor.close();
              return columnValue;
            }
          } else if (columnName.equalsIgnoreCase("display_name_alt")) {
            if (!TextUtils.isEmpty(columnValue)) {
              cursor.close();
              return columnValue;
            }
          }
        }
      }
      cursor.close();
    }
    TalvivelService.log(Constants.LOG_LEVEL.INFO, "Couldn't find user's name");
    return result;
  }

  public String getUserEmailFromDevice() {
    String result = null;
    if (Simulate.getHasUserAccount() == false) {
      TalvivelService.log(Constants.LOG_LEVEL.INFO, "Simulating User doesn't have google account.");
      return result;
    }
    AccountManager manager = (AccountManager) TalvivelService.getInstance().getContext()
        .getSystemService(Context.ACCOUNT_SERVICE);
    Account[] accountlist = manager.getAccounts();

    // Returns the name of the first account whose type equals com.google, ignoring case, in the
    // order AccountManager lists them; null when none matches.
    for (Account account : accountlist) {
      if (account.type.equalsIgnoreCase("com.google")) {
        return account.name;
      }
    }

    TalvivelService.log(Constants.LOG_LEVEL.INFO, "Couldn't find user's google account");
    return result;
  }
}
