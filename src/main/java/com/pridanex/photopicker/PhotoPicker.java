package com.pridanex.photopicker;

import com.alibaba.fastjson.JSON;
import com.pridanex.AppHelper;

import java.util.ArrayList;

/**
 * The photo picker's result (request 10001 in CocosBaseActivity) goes to the game from here.
 */
public class PhotoPicker {
    /**
     * Most photos one pick returns; 1 is a single pick.
     */
    public static int maxCount = 1;

    /**
     * JS gets window.onPhotoPickerResult(code,[photo paths],[thumb paths]); the lists are JSON
     * arrays, empty when the pick was cancelled.
     */
    public static void onRecordEnd(int code, ArrayList<String> photoPaths, ArrayList<String> thumbPaths) {
        AppHelper.callJsFun("if(window.onPhotoPickerResult!=null){window.onPhotoPickerResult(" + code + "," + JSON.toJSONString(photoPaths) + "," + JSON.toJSONString(thumbPaths) + ")}");
    }
}
