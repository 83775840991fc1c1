package com.telvonia.witness;

public final class R {
    public static final class anim {
        public static final int slide_down = 0x7f010000;
        public static final int slide_up = 0x7f010001;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f020000;
        public static final int activity_vertical_margin = 0x7f020001;
    }

    public static final class drawable {
        public static final int audio_toggle = 0x7f030000;
        public static final int camera_toggle = 0x7f030001;
        public static final int flash_toggle = 0x7f030002;
        public static final int ic_camera_flip = 0x7f030003;
        public static final int ic_flash_off = 0x7f030004;
        public static final int ic_flash_on = 0x7f030005;
        public static final int ic_instruct = 0x7f030006;
        public static final int ic_launcher = 0x7f030007;
        public static final int ic_menu_camera = 0x7f030008;
        public static final int ic_menu_camera_ds = 0x7f030009;
        public static final int ic_menu_camera_on = 0x7f03000a;
        public static final int ic_menu_info = 0x7f03000b;
        public static final int ic_minus = 0x7f03000c;
        public static final int ic_nine_bg_ = 0x7f03000d;
        public static final int ic_plus = 0x7f03000e;
        public static final int ic_progress_mark = 0x7f03000f;
        public static final int ic_rec_audio_off = 0x7f030010;
        public static final int ic_rec_audio_on = 0x7f030011;
        public static final int ic_rec_status_off = 0x7f030012;
        public static final int ic_rec_status_on = 0x7f030013;
        public static final int ic_setup = 0x7f030014;
        public static final int new_editbox_styles = 0x7f030015;
        public static final int progress_bg = 0x7f030016;
        public static final int progress_image = 0x7f030017;
        public static final int ui_inst = 0x7f030018;
        public static final int ui_inst_kr = 0x7f030019;
        public static final int ui_intro = 0x7f03001a;
    }

    public static final class id {
        public static final int RelativeLayout1 = 0x7f040000;
        public static final int Version = 0x7f040001;
        public static final int action_settings = 0x7f040002;
        public static final int addsite_scrollView = 0x7f040003;
        public static final int audio_rec = 0x7f040004;
        public static final int bt_chclear = 0x7f040005;
        public static final int bt_chok = 0x7f040006;
        public static final int bt_clear = 0x7f040007;
        public static final int bt_ok = 0x7f040008;
        public static final int btn_bg = 0x7f040009;
        public static final int camera_flash = 0x7f04000a;
        public static final int camera_flip = 0x7f04000b;
        public static final int cameraview = 0x7f04000c;
        public static final int ch_minus = 0x7f04000d;
        public static final int ch_plus = 0x7f04000e;
        public static final int check_autorec = 0x7f04000f;
        public static final int check_rec_set = 0x7f040010;
        public static final int connect_ok = 0x7f040011;
        public static final int container = 0x7f040012;
        public static final int editIP = 0x7f040013;
        public static final int editPW = 0x7f040014;
        public static final int editPort = 0x7f040015;
        public static final int editUserID = 0x7f040016;
        public static final int fps_15 = 0x7f040017;
        public static final int fps_25 = 0x7f040018;
        public static final int fps_30 = 0x7f040019;
        public static final int fps_5 = 0x7f04001a;
        public static final int fps_button = 0x7f04001b;
        public static final int ico_rec_status = 0x7f04001c;
        public static final int imageView = 0x7f04001d;
        public static final int instruct_btn = 0x7f04001e;
        public static final int intro_bg = 0x7f04001f;
        public static final int intro_layout = 0x7f040020;
        public static final int layout_UseP2P = 0x7f040021;
        public static final int layout_save_rec_set = 0x7f040022;
        public static final int msg = 0x7f040023;
        public static final int rec_status = 0x7f040024;
        public static final int record_button = 0x7f040025;
        public static final int resol_1080p = 0x7f040026;
        public static final int resol_240p = 0x7f040027;
        public static final int resol_480p = 0x7f040028;
        public static final int resol_720p = 0x7f040029;
        public static final int resol_button = 0x7f04002a;
        public static final int rl_ui_toast = 0x7f04002b;
        public static final int sel_ch = 0x7f04002c;
        public static final int sel_channel = 0x7f04002d;
        public static final int sel_fps = 0x7f04002e;
        public static final int sel_resol = 0x7f04002f;
        public static final int setup_button = 0x7f040030;
        public static final int splash_layout = 0x7f040031;
        public static final int textView1 = 0x7f040032;
        public static final int text_autorec = 0x7f040033;
        public static final int text_rec_status = 0x7f040034;
        public static final int text_save_rec_set = 0x7f040035;
        public static final int textrec_ch = 0x7f040036;
        public static final int title_address = 0x7f040037;
        public static final int title_ch = 0x7f040038;
        public static final int title_date = 0x7f040039;
        public static final int title_ip = 0x7f04003a;
        public static final int title_time = 0x7f04003b;
    }

    public static final class layout {
        public static final int activity_main = 0x7f050000;
        public static final int fragment_main = 0x7f050001;
        public static final int introduction = 0x7f050002;
        public static final int progress_dlg = 0x7f050003;
        public static final int site_info = 0x7f050004;
        public static final int splash = 0x7f050005;
        public static final int toast_style = 0x7f050006;
    }

    public static final class menu {
        public static final int main = 0x7f060000;
    }

    public static final class raw {
        public static final int start_rec = 0x7f070000;
        public static final int stop_rec = 0x7f070001;
    }

    public static final class string {
        public static final int action_settings = 0x7f080000;
        public static final int app_name = 0x7f080001;
        public static final int default_notification_channel_id = 0x7f080002;
        public static final int default_notification_channel_name = 0x7f080003;
        public static final int msg_disabled_gps = 0x7f080004;
        public static final int msg_empty_prop = 0x7f080005;
        public static final int msg_net_no_internet = 0x7f080006;
        public static final int msg_net_no_wifi = 0x7f080007;
        public static final int msg_subscribe_failed = 0x7f080008;
        public static final int msg_success_modify = 0x7f080009;
        public static final int msg_success_save = 0x7f08000a;
        public static final int msg_unavailable_ch = 0x7f08000b;
        public static final int msg_valid_id = 0x7f08000c;
        public static final int msg_valid_name = 0x7f08000d;
        public static final int msg_valid_port = 0x7f08000e;
        public static final int msg_valid_pw = 0x7f08000f;
        public static final int save_rec_set = 0x7f080010;
        public static final int scr_rec_status_no_rec = 0x7f080011;
        public static final int scr_rec_status_rec = 0x7f080012;
        public static final int set_auto_sel_Ch = 0x7f080013;
        public static final int set_btn_connect = 0x7f080014;
        public static final int set_chanel = 0x7f080015;
        public static final int set_title = 0x7f080016;
        public static final int str_Title = 0x7f080017;
        public static final int str_cancel = 0x7f080018;
        public static final int str_ok = 0x7f080019;
        public static final int str_permit_need = 0x7f08001a;
        public static final int str_quit = 0x7f08001b;
        public static final int str_setting = 0x7f08001c;
        public static final int txt_allow = 0x7f08001d;
        public static final int txt_deny = 0x7f08001e;
        public static final int txt_privacy_allow = 0x7f08001f;
        public static final int txt_privacy_camera = 0x7f080020;
        public static final int txt_privacy_essential = 0x7f080021;
        public static final int txt_privacy_gps = 0x7f080022;
        public static final int txt_privacy_microphone = 0x7f080023;
        public static final int txt_privacy_network_access = 0x7f080024;
        public static final int txt_privacy_network_status = 0x7f080025;
        public static final int txt_privacy_save_space_access = 0x7f080026;
        public static final int txt_privacy_title = 0x7f080027;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int MyAlertDlgStyle = 0x7f090002;
        public static final int NewDialog = 0x7f090003;
    }
}
