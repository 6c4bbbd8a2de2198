package com.mitator.serversdk.api;

public final class R {

    private R() {

    }

    public static final class string {

        private string() {

        }

        public static final int sf_sdk_error_msg_activate_fail = 2131623985;
        public static final int sf_sdk_error_msg_activate_failed = 2131623986;
        public static final int sf_sdk_error_msg_activate_info_invalid = 2131623987;
        public static final int sf_sdk_error_msg_algo_init = 2131623988;
        public static final int sf_sdk_error_msg_algo_uninit = 2131623989;
        public static final int sf_sdk_error_msg_app_auth_empty = 2131623990;
        public static final int sf_sdk_error_msg_data_save_failed = 2131623991;
        public static final int sf_sdk_error_msg_deactivate_exception = 2131623992;
        public static final int sf_sdk_error_msg_deactivate_fail = 2131623993;
        public static final int sf_sdk_error_msg_deactivated = 2131623994;
        public static final int sf_sdk_error_msg_detect_bag = 2131623995;
        public static final int sf_sdk_error_msg_detect_blank = 2131623996;
        public static final int sf_sdk_error_msg_detect_hand = 2131623997;
        public static final int sf_sdk_error_msg_dismatch_feature = 2131623998;
        public static final int sf_sdk_error_msg_empty_param = 2131623999;
        public static final int sf_sdk_error_msg_feedback_exception = 2131624000;
        public static final int sf_sdk_error_msg_feedback_res_empty = 2131624001;
        public static final int sf_sdk_error_msg_func_exception = 2131624002;
        public static final int sf_sdk_error_msg_func_failed = 2131624003;
        public static final int sf_sdk_error_msg_ignore_operation = 2131624004;
        public static final int sf_sdk_error_msg_image_empty = 2131624005;
        public static final int sf_sdk_error_msg_image_error = 2131624006;
        public static final int sf_sdk_error_msg_img_save_failed = 2131624007;
        public static final int sf_sdk_error_msg_inactivate = 2131624008;
        public static final int sf_sdk_error_msg_invalid_date = 2131624009;
        public static final int sf_sdk_error_msg_invalid_device = 2131624010;
        public static final int sf_sdk_error_msg_invalid_feature_size = 2131624011;
        public static final int sf_sdk_error_msg_invalid_param = 2131624012;
        public static final int sf_sdk_error_msg_invalid_status = 2131624013;
        public static final int sf_sdk_error_msg_label_file_not_exist = 2131624014;
        public static final int sf_sdk_error_msg_license_error = 2131624015;
        public static final int sf_sdk_error_msg_load_model_error = 2131624016;
        public static final int sf_sdk_error_msg_load_model_failed = 2131624017;
        public static final int sf_sdk_error_msg_model_not_found = 2131624018;
        public static final int sf_sdk_error_msg_no_license_file = 2131624019;
        public static final int sf_sdk_error_msg_online_recognize_empty = 2131624020;
        public static final int sf_sdk_error_msg_online_study_exception = 2131624021;
        public static final int sf_sdk_error_msg_online_study_failed = 2131624022;
        public static final int sf_sdk_error_msg_open_img_file_failed = 2131624023;
        public static final int sf_sdk_error_msg_recog_failed = 2131624024;
        public static final int sf_sdk_error_msg_recognize_exception = 2131624025;
        public static final int sf_sdk_error_msg_remove_dirty_feature = 2131624026;
        public static final int sf_sdk_error_msg_study_img_save_failed = 2131624027;
        public static final int sf_sdk_error_msg_study_result_empty = 2131624028;
        public static final int sf_sdk_error_msg_success = 2131624029;
        public static final int sf_sdk_error_msg_un_init = 2131624030;
        public static final int sf_sdk_error_msg_un_load_model = 2131624031;
        public static final int sf_sdk_error_msg_uninit = 2131624032;
        public static final int sf_sdk_error_msg_unknown = 2131624033;
        public static final int sf_sdk_msg_invalid_serial = 2131624034;
        public static final int sf_sdk_title = 2131624035;
    }
}
