/*
 * Collects shared constants in nested holder classes: result codes, broadcast action strings with
 * their extra keys, intent keys and values, and a storage root path. None of these classes holds
 * state; every member is static final.
 */
package com.mitator.serversdk.api.config;

import android.os.Environment;

import java.io.Serializable;

public class SFServerConstant implements Serializable {

    /**
     * Computed once, when the class loads, from the external storage root. The trailing slash lets
     * a file name be appended directly, and the dot-prefixed directory name follows the Unix
     * hidden-file convention.
     */
    public static final String DIR_OUTER_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.sf_service/";

    public static class ResultCode implements Serializable {

        /**
         * 0 is success, which matches SFErrorCode.isOk. Every error code is negative and falls in
         * one of the ranges -60xx, -61xx, -62xx or -90xx.
         */
        public static final int SF_Fun_Success = 0;
        public static final int SF_Err_INIT_FAILED = -6001;
        public static final int SF_Err_UN_INIT = -6002;
        public static final int SF_Err_INVALID_PARAMETER = -6003;
        public static final int SF_Err_INVALID_READ_DIR = -6004;
        public static final int SF_Err_SF_CHECK_FAILED = -6005;
        public static final int SF_Err_INVALID_IMAGE = -6006;
        public static final int SF_Err_NULL_IMAGE = -6007;
        public static final int SF_Err_FUNCTION_FAILED = -6008;
        public static final int SF_Err_FUNCTION_EXCEPTION = -6009;
        public static final int SF_Err_INVALID_FEATURE_SIZE = -6010;
        public static final int SF_Err_LOAD_MODEL_ERROR = -6011;
        public static final int SF_Err_INVALID_STATUS = -6012;
        public static final int SF_Err_IMAGE_CROP_EMPTY = -6013;
        public static final int SF_Err_NO_PERMISSION = -6014;
        public static final int SF_Err_ACTIVE_FAILED = -6201;
        public static final int SF_Err_ACTIVE_INVALID_DEVICE = -6202;
        public static final int SF_Err_IGNORE_OPERATION = -6102;
        public static final int SF_Err_UNKNOWN = -6101;
        public static final int SF_Err_APP_SERVICE_DISCONNECT = -9001;
        public static final int SF_Err_APP_SERVICE_PERMISSION_DENIED = -9002;
        public static final int SF_Err_APP_SERVICE_REMOTE_EXCEPTION = -9003;
    }

    public static class ModelUpgradeBroadcast implements Serializable {

        /**
         * Action strings and intent extra keys. Sender and receiver must use exactly these strings
         * for a broadcast to match and for its extras to be found.
         */
        public static final String BROADCAST_ACTION_START_EXTRACT = "com.mitator.action.StartExtract";
        public static final String BROADCAST_ACTION_PROCESS_EXTRACT = "com.mitator.action.ProcessFeature";
        public static final String BROADCAST_EXTRA_PROCESS_EXTRACT_CURRENT = "ProcessFeatureCurrent";
        public static final String BROADCAST_EXTRA_PROCESS_EXTRACT_TOTAL = "ProcessFeatureTotal";
        public static final String BROADCAST_ACTION_FINISH_EXTRACT = "com.mitator.action.FinishFeature";
        public static final String BROADCAST_ACTION_EXCEPTION_EXTRACT = "com.mitator.action.ExceptionExtract";
        public static final String BROADCAST_EXTRA_EXCEPTION_EXTRACT_MESSAGE = "ExceptionExtractMessage";
    }

    public static class SP implements Serializable {

        /**
         * Plain string keys and values for intents. Only their exact text matters, so changing one
         * means changing every place that writes or reads it.
         */
        public static final String INTENT_STORENO = "sp_storeno";
        public static final String INTENT_LICENSENO = "sp_licenseno";
        public static final String INTENT_SETTINGS_PAGE_NAME = "sp_set_page";
        public static final String INTENT_SETTINGS_PAGE_VALUE_CAMERA = "sp_set_page_cam";
        public static final String INTENT_SETTINGS_PAGE_VALUE_RECOGNIZE = "sp_set_page_recog";
        public static final String INTENT_SETTINGS_PAGE_VALUE_DATA = "sp_set_page_data";
        public static final String INTENT_SETTINGS_PAGE_VALUE_ABOUT = "sp_set_page_about";
    }
}
