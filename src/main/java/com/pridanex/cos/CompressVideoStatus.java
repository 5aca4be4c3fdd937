/*
 * Integer status codes for a video compression flow: zero and positive values mark stages from
 * idle through picking, resaving and compressing to finished, while negative values mark a user
 * cancel or a kind of failure.
 */
package com.pridanex.cos;

public class CompressVideoStatus {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PICK_VIDEO = 1;
    public static final int STATUS_RESAVE_VIDEO = 2;
    public static final int STATUS_COMPRESSING = 3;
    public static final int STATUS_FINISHED = 4;

    /**
     * Negative codes, from -1 to -10, each name one way the flow ends without a finished result,
     * so the sign alone separates progress from failure.
     */
    public static final int STATUS_USER_CANCEL = -1;
    public static final int ERROR_FILE_NOT_EXIST = -2;

    public static final int ERROR_SIZE_TOO_LARGE = -3;
    public static final int ERROR_DURATION_TOO_LONG = -4;
    public static final int ERROR_DURATION_TOO_SHORT = -5;

    public static final int WRONG_FILE_TYPE = -6;

    public static final int WRONG_FILE_PROP = -7;

    public static final int RESAVE_FILE_ERROR = -8;
    public static final int NO_PERMISSION = -9;

    public static final int UNKNOW_ERROR = -10;
}
