/*
 * Keeps account credentials, server endpoints, the last login result and a mail service time in
 * one private SharedPreferences file. The file is named by the account type, which is "account" by
 * default. Each setter writes one key with apply, and each getter returns a fixed default when its
 * key is absent. clear wipes the login data but keeps the four server settings.
 */
package com.valnonix.slim.im.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountPreferences {

  private static final String KEY_ACCOUNT_NAME = "account_name";
  private static final String KEY_ACCOUNT_PASS = "account_pass";
  private static final String KEY_ACCOUNT_SERVER = "account_server";
  private static final String KEY_HOST_SERVER = "host_server";
  private static final String KEY_UPLOAD_SERVER = "upload_server";
  private static final String KEY_FTP_SERVER = "ftp_server";

  private static final String KEY_SERVICE_MAIL_UP_TIME = "service_mail_up_time";

  /**
   * Holds the same literal the getters compare it with, so they return the first default.
   */
  private static final String SERVER_WE = "imwe";

  private final SharedPreferences preferences;

  private static final String KEY_ACCOUNT_LOGIN_RESULT = "account_login_result";

  public AccountPreferences(Context context) {
    this(context, "account");
  }

  public AccountPreferences(Context context, String accountType) {
    // A different accountType opens a separate file, so the settings of different account types
    // never mix.
    preferences = context.getSharedPreferences(accountType, Context.MODE_PRIVATE);
  }

  public String getHostServer() {
    return SERVER_WE.equals("imwe")
        ? preferences.getString(KEY_HOST_SERVER, "wss://we.messenger.example/ws/gatekeeper")
        : preferences.getString(KEY_HOST_SERVER, "wss://qa1.messenger.example/ws/gatekeeper");
  }

  public void setHostServer(String hostServer) {
    // apply updates the in-memory values at once and writes them to disk later, so a getter called
    // right after sees the new value.
    preferences.edit().putString(KEY_HOST_SERVER, hostServer).apply();
  }

  public String getAccountServer() {
    return SERVER_WE.equals("imwe")
        ? preferences.getString(KEY_ACCOUNT_SERVER, "https://we.messenger.example")
        : preferences.getString(KEY_ACCOUNT_SERVER, "https://qa1.messenger.example");
  }

  public void setAccountServer(String hostServer) {
    preferences.edit().putString(KEY_ACCOUNT_SERVER, hostServer).apply();
  }

  public String getUploadServer() {
    return preferences.getString(KEY_UPLOAD_SERVER, "http://upload.qiniu.com");
  }

  public void setUploadServer(String uploadServer) {
    preferences.edit().putString(KEY_UPLOAD_SERVER, uploadServer).apply();
  }

  /**
   * Where the diagnostic logs go, as ftp://host:port.
   */
  public String getFtpServer() {
    return preferences.getString(KEY_FTP_SERVER, "ftp://files.example:21");
  }

  public void setFtpServer(String ftpServer) {
    preferences.edit().putString(KEY_FTP_SERVER, ftpServer).apply();
  }

  public String getAccountName() {
    // The empty string means no account name has been saved.
    return preferences.getString(KEY_ACCOUNT_NAME, "");
  }

  public void setAccountName(String accountName) {
    preferences.edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
  }

  public String getAccountPass() {
    return preferences.getString(KEY_ACCOUNT_PASS, "");
  }

  public void setAccountPass(String accountPass) {
    preferences.edit().putString(KEY_ACCOUNT_PASS, accountPass).apply();
  }

  public void setMailServiceUpTime(long upTime) {
    preferences.edit().putLong(KEY_SERVICE_MAIL_UP_TIME, upTime).apply();
  }

  public long getMailServiceUpTime() {
    // With no stored value, this returns the current time, so two reads of an unset key can
    // differ.
    return preferences.getLong(KEY_SERVICE_MAIL_UP_TIME, System.currentTimeMillis());
  }

  public void setAccountLoginResult(long result) {
    preferences.edit().putLong(KEY_ACCOUNT_LOGIN_RESULT, result).apply();
  }

  public long getAccountLoginResult() {
    // -1 means no login result has been stored.
    return preferences.getLong(KEY_ACCOUNT_LOGIN_RESULT, -1);
  }

  /**
   * Removes every key in this file but the server settings, which say where the servers are, not
   * who is logged in.
   */
  public void clear() {
    // The getters run before the editor is applied, so they read the current values, or their
    // defaults. The editor applies clear before the puts, so those four values survive and any
    // unset one gets its default written out.
    preferences.edit().clear().putString(KEY_ACCOUNT_SERVER, getAccountServer())
        .putString(KEY_HOST_SERVER, getHostServer()).putString(KEY_UPLOAD_SERVER, getUploadServer())
        .putString(KEY_FTP_SERVER, getFtpServer()).apply();
  }

}
