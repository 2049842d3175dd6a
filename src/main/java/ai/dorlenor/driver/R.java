package ai.dorlenor.driver;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int dorlenor_a = 0x7f070077;
        public static int dorlenor_logo = 0x7f070078;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05006a;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f0033;
        public static int label_email = 0x7f0f007c;
        public static int label_password = 0x7f0f0082;
        public static int action_sign_in = 0x7f0f002c;
        public static int action_forgot_password = 0x7f0f0026;
        public static int action_create_my_account = 0x7f0f0023;
        public static int label_confirm_password = 0x7f0f007a;
        public static int action_resend_otp = 0x7f0f0029;
        public static int action_verify = 0x7f0f0031;
        public static int label_otp = 0x7f0f0081;
        public static int otp_prompt = 0x7f0f0131;
        public static int action_continue = 0x7f0f0020;
        public static int action_continue_sign_in = 0x7f0f0021;
        public static int signup_title = 0x7f0f0148;
        public static int signup_have_account = 0x7f0f0146;
        public static int set_password_title = 0x7f0f0143;
        public static int set_password_hint = 0x7f0f0142;
        public static int login_new_prompt = 0x7f0f008a;
        public static int label_delivery = 0x7f0f007b;
        public static int label_pickup = 0x7f0f0084;
        public static int label_tracking = 0x7f0f0087;
        public static int availability_online = 0x7f0f0038;
        public static int availability_offline = 0x7f0f0037;
        public static int label_availability = 0x7f0f0079;
        public static int label_assignment = 0x7f0f0078;
        public static int label_status = 0x7f0f0086;
        public static int permission_location_denied = 0x7f0f0138;
        public static int action_retry = 0x7f0f002a;
        public static int accept_title = 0x7f0f001c;
        public static int accept_success = 0x7f0f001b;
        public static int location_sharing_on = 0x7f0f0089;
        public static int location_sharing_off = 0x7f0f0088;
        public static int action_manage_sessions = 0x7f0f0028;
        public static int sessions_title = 0x7f0f0141;
        public static int no_active_load = 0x7f0f0129;
        public static int online_notification_text = 0x7f0f012f;
        public static int online_notification_title = 0x7f0f0130;
        public static int online_channel_name = 0x7f0f012e;
        public static int online_channel_desc = 0x7f0f012d;
        public static int booking_notification_text = 0x7f0f003b;
        public static int booking_notification_text_route = 0x7f0f003c;
        public static int booking_notification_title = 0x7f0f003d;
        public static int booking_channel_desc = 0x7f0f0039;
        public static int booking_channel_name = 0x7f0f003a;
        public static int action_sign_out = 0x7f0f002d;
        public static int login_signing_in_as = 0x7f0f008b;
        public static int signup_sent = 0x7f0f0147;
        public static int password_mismatch = 0x7f0f0132;
        public static int tracking_notification_text = 0x7f0f0152;
        public static int tracking_notification_title = 0x7f0f0153;
        public static int tracking_channel_name = 0x7f0f0150;
        public static int tracking_channel_desc = 0x7f0f014f;
        public static int tracking_forbidden_notice = 0x7f0f0151;
        public static int error_prefix = 0x7f0f0068;
        public static int action_set_password = 0x7f0f002b;
        public static int action_booking_settings = 0x7f0f001e;
        public static int action_create_account = 0x7f0f0022;
        public static int assignment_channel_name = 0x7f0f0036;
        public static int assignment_channel_desc = 0x7f0f0035;
        public static int action_back = 0x7f0f001d;
        public static int home_title = 0x7f0f0071;
        public static int home_documents_title = 0x7f0f0070;
        public static int home_documents_soon = 0x7f0f006f;
        public static int home_vehicle_title = 0x7f0f0073;
        public static int home_vehicle_none = 0x7f0f0072;
        public static int home_company_title = 0x7f0f006e;
        public static int home_company_none = 0x7f0f006d;
        public static int action_use_different_email = 0x7f0f0030;
        public static int update_checking = 0x7f0f0154;
        public static int action_leave_company = 0x7f0f0027;
        public static int action_check_again = 0x7f0f001f;
        public static int action_dismiss = 0x7f0f0024;
        public static int action_download_update = 0x7f0f0025;
        public static int action_sign_out_others = 0x7f0f002e;
        public static int action_trust_device = 0x7f0f002f;
        public static int label_first_name = 0x7f0f007d;
        public static int label_last_name = 0x7f0f007e;
        public static int label_location_sharing = 0x7f0f007f;
        public static int label_new_password = 0x7f0f0080;
        public static int label_phone = 0x7f0f0083;
        public static int label_session_stage = 0x7f0f0085;
        public static int sessions_empty = 0x7f0f0140;
        public static int update_required_body = 0x7f0f0155;
        public static int update_required_support = 0x7f0f0156;
        public static int update_required_title = 0x7f0f0157;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DorlenorDriver = 0x7f10020e;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f120000;

        private xml() {
        }
    }
}
