/* Stands in for the ad SDK (com.tapsdk.tapad.group): the device-data questions it asks the app. */
package com.tapsdk.tapad.group;

public abstract class DirichletAdCustomController {
    public abstract boolean isCanUseLocation();
    public abstract boolean isCanUsePhoneState();
    public abstract boolean isCanUseWriteExternal();
    public abstract boolean isCanUseOaid();
    public abstract boolean isCanUseBssid();
    public abstract boolean isCanUseAndroidId();
    public abstract boolean isCanUseSensor();
    public abstract boolean isCanUseWifiState();
    public abstract boolean isCanUseSsid();
    public abstract boolean alist();
    public abstract boolean isCanUsePhoneMacAddress();
}
