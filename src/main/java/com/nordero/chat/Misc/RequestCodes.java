package com.nordero.chat.Misc;

/**
 * These codes identify activity results, so each value must stay distinct.
 */
public class RequestCodes {

  public static int REQUEST_CODE_SELECT_PICTURE   = 1001;
  public static int REQUEST_CODE_TAKE_PICTURE     = 1002;
  public static int REQUEST_CODE_SEND_MEDIA_FROM_PREVIEW = 1003;
  public static int REQUEST_CODE_TAKE_VIDEO = 1004;
  public static int REQUEST_CODE_IMAGE_EDIT = 1005;
}
