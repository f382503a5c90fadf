/*
 * Distinct integer codes, 1001 to 1012, that tell activity results and permission responses apart;
 * the fields are public and not final, so any code can reassign them at run time.
 */
package com.nordero.chat.Misc;

public class RequestCodes {

  public static int REQUEST_CODE_SELECT_PICTURE   = 1001;
  public static int REQUEST_CODE_TAKE_PICTURE     = 1002;
  public static int REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW = 1003;
  public static int REQUEST_CODE_TAKE_VIDEO = 1004;
  public static int REQUEST_CODE_IMAGE_EDIT = 1005;
  public static int REQUEST_CODE_EDIT_TEXT = 1006;
  public static int REQUEST_CODE_HOME_TRENDING_COUNTRY_SELECTION = 1007;
  public static int REQUEST_CODE_NOTIFICATION_STREAM = 1008;
  public static int REQUEST_CODE_PERMISSIONS_CONTACTS = 1009;
  public static int REQUEST_CODE_PERMISSIONS_EDIT_PROFILE = 1010;
  public static int REQUEST_CODE_PERMISSIONS_LOCATION = 1011;
  public static int REQUEST_CODE_STREAM_SETTINGS = 1012;
}
