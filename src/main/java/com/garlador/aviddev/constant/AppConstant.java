package com.garlador.aviddev.constant;

import android.os.Environment;

import java.io.File;

/**
 * App wide constants.
 */
public class AppConstant {

    /** Scratch image file handed to the crop screen. */
    public static String TEMP_FILE_NAME = Environment.getExternalStorageDirectory() + File.separator + "avid_temp.png";

    /** Authority of AvidMediaContentProvider; must match the manifest. */
    public static String CONTENT_PROVIDER_AUTHORITY_NAME() {
        // The authority is the host part of every content URI the provider serves.
        return "com.garlador.aviddev.provider";
    }
}
