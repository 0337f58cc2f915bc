/*
 * Gates four LoginLauncher actions behind Android runtime permissions. Each ...WithPermissionCheck
 * method runs the target's action at once when every permission in its group is already held.
 * Otherwise it asks the system for the group under that group's own request code.
 * onRequestPermissionsResult then maps the code back to the same action and runs it only if all
 * permissions were granted; a denial runs nothing. The target's permission-result callback has to
 * pass results here, or the deferred actions never run.
 */
package com.dalrelor.bdi;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LoginLauncherPermissionsDispatcher {
  /**
   * The request code beside each array is what onRequestPermissionsResult switches on, so the four
   * codes 0 to 3 must stay distinct and each must stay paired with its own array and action.
   */
  private static final String[] PERMISSION_REQUESTBLUETOOTHLEGACYANDROID = new String[] {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};

  private static final int REQUEST_REQUESTBLUETOOTHLEGACYANDROID = 0;

  private static final String[] PERMISSION_REQUESTPERMISSIONS = new String[] {"android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.CAMERA"};

  private static final int REQUEST_REQUESTPERMISSIONS = 1;

  private static final String[] PERMISSION_REQUESTPERMISSIONSANDROID31 = new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

  private static final int REQUEST_REQUESTPERMISSIONSANDROID31 = 2;

  /**
   * This is the same two Bluetooth permissions as the Android31 group plus POST_NOTIFICATIONS, so
   * a check for this group fails while notifications are not granted, even if Bluetooth is.
   */
  private static final String[] PERMISSION_REQUESTPERMISSIONSANDROID33 = new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS"};

  private static final int REQUEST_REQUESTPERMISSIONSANDROID33 = 3;

  private LoginLauncherPermissionsDispatcher() {
  }

  static void requestPermissionsWithPermissionCheck(LoginLauncher target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONS)) {
      target.requestPermissions();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
    }
  }

  static void requestPermissionsAndroid31WithPermissionCheck(LoginLauncher target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONSANDROID31)) {
      target.requestPermissionsAndroid31();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONSANDROID31, REQUEST_REQUESTPERMISSIONSANDROID31);
    }
  }

  static void requestPermissionsAndroid33WithPermissionCheck(LoginLauncher target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONSANDROID33)) {
      target.requestPermissionsAndroid33();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONSANDROID33, REQUEST_REQUESTPERMISSIONSANDROID33);
    }
  }

  static void requestBluetoothLegacyAndroidWithPermissionCheck(LoginLauncher target) {
    // Build.VERSION_CODES.R is API 30, so from API 31 up the action runs without checking or
    // requesting the legacy BLUETOOTH pair; at API 30 and below it goes through the usual check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      target.requestBluetoothLegacyAndroid();
      return;
    }
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTBLUETOOTHLEGACYANDROID)) {
      target.requestBluetoothLegacyAndroid();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTBLUETOOTHLEGACYANDROID, REQUEST_REQUESTBLUETOOTHLEGACYANDROID);
    }
  }

  /**
   * Only grantResults is read, not the permission names; verifyPermissions must see every entry
   * granted, so one denied permission in a group of six means that action is not called.
   */
  static void onRequestPermissionsResult(LoginLauncher target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_REQUESTBLUETOOTHLEGACYANDROID:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.requestBluetoothLegacyAndroid();
      }
      break;
      case REQUEST_REQUESTPERMISSIONS:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.requestPermissions();
      }
      break;
      case REQUEST_REQUESTPERMISSIONSANDROID31:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.requestPermissionsAndroid31();
      }
      break;
      case REQUEST_REQUESTPERMISSIONSANDROID33:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.requestPermissionsAndroid33();
      }
      break;
      // Codes from other permission requests land here and are ignored.
      default:
      break;
    }
  }
}
