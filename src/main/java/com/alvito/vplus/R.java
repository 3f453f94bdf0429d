package com.alvito.vplus;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int btn_media_player_disabled=0x7f020000;
        public static final int btn_media_player_disabled_selected=0x7f020001;
        public static final int btn_media_player_green=0x7f020002;
        public static final int btn_media_player_grey=0x7f020003;
        public static final int btn_media_player_pressed=0x7f020004;
        public static final int btn_media_player_red=0x7f020005;
        public static final int btn_media_player_selected=0x7f020006;
        public static final int device_access_camera=0x7f020007;
        public static final int device_access_video=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int ic_media_pause=0x7f02000a;
        public static final int ic_media_play=0x7f02000b;
        public static final int ic_media_record=0x7f02000c;
        public static final int ic_media_stop=0x7f02000d;
        public static final int ic_settings=0x7f02000e;
        public static final int ic_warning_red=0x7f02000f;
        public static final int ic_warning_yellow=0x7f020010;
        public static final int media_button_background_green=0x7f020011;
        public static final int media_button_background_red=0x7f020012;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int alert_dialog=0x7f030001;
        public static final int dialog_profile=0x7f030002;
        public static final int dialog_profile_item=0x7f030003;
        public static final int licences=0x7f030004;
        public static final int main=0x7f030005;
        public static final int preference_header_item=0x7f030006;
        public static final int preference_header_switch_item=0x7f030007;
        public static final int profile_item=0x7f030008;
        public static final int profile_list_item=0x7f030009;
        public static final int settings=0x7f03000a;
    }
    public static final class id {
        public static final int action_settings=0x7f0a0025;
        public static final int alertTitle=0x7f0a0006;
        public static final int button1=0x7f0a000f;
        public static final int button2=0x7f0a0010;
        public static final int buttonPanel=0x7f0a000d;
        public static final int contentPanel=0x7f0a0008;
        public static final int controlSurface=0x7f0a0016;
        public static final int custom=0x7f0a000c;
        public static final int customPanel=0x7f0a000b;
        public static final int fps=0x7f0a0019;
        public static final int icon=0x7f0a0005;
        public static final int leftSpacer=0x7f0a000e;
        public static final int listProfile=0x7f0a0012;
        public static final int main_layout=0x7f0a0014;
        public static final int message=0x7f0a000a;
        public static final int profileButton=0x7f0a0018;
        public static final int profile_item_title=0x7f0a0023;
        public static final int profile_list_item_left=0x7f0a0022;
        public static final int quickedit_settings=0x7f0a0024;
        public static final int recordButton=0x7f0a001a;
        public static final int record_layout=0x7f0a0015;
        public static final int redWarning=0x7f0a001d;
        public static final int rightSpacer=0x7f0a0011;
        public static final int rotateDialog=0x7f0a0002;
        public static final int rotateDialogParent=0x7f0a0001;
        public static final int rotateSpinner=0x7f0a0017;
        public static final int scrollView=0x7f0a0009;
        public static final int settingsButton=0x7f0a001b;
        public static final int summary=0x7f0a0020;
        public static final int switchWidget=0x7f0a001e;
        public static final int text1=0x7f0a0013;
        public static final int title=0x7f0a001f;
        public static final int titleDivider=0x7f0a0007;
        public static final int title_template=0x7f0a0004;
        public static final int topPanel=0x7f0a0003;
        public static final int version=0x7f0a0000;
        public static final int widget=0x7f0a0021;
        public static final int yellowWarning=0x7f0a001c;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070003;
        public static final int app_name=0x7f070000;
        public static final int go=0x7f070002;
        public static final int version_info=0x7f070001;
        public static final int add_profile_name_prompt=0x7f070005;
        public static final int configure_the_profile=0x7f070004;
        public static final int edit_profile_name_prompt=0x7f070006;
        public static final int menu_edit_profile_name=0x7f070007;
        public static final int duplicate_profile_name=0x7f070008;
        public static final int menu_add_profile=0x7f070009;
        public static final int menu_delete_profile=0x7f07000a;
        public static final int delete_profile_name_prompt=0x7f07000b;
        public static final int profilename=0x7f07000c;
        public static final int audio_quality=0x7f07000d;
        public static final int video_quality=0x7f07000e;
        public static final int frame_rate_limit=0x7f07000f;
        public static final int resolution_reset_default=0x7f070010;
        public static final int menu_edit_server=0x7f070011;
        public static final int edit_server_prompt=0x7f070012;
        public static final int choose_camera=0x7f070013;
        public static final int available_resolutions=0x7f070014;
        public static final int server_manual_entry=0x7f070015;
        public static final int available_servers=0x7f070016;
        public static final int server_connect_failed=0x7f070017;
        public static final int connection_failed=0x7f070018;
        public static final int justin_not_configured=0x7f07001a;
        public static final int server_not_set=0x7f070019;
        public static final int twitch_not_configured=0x7f07001b;
        public static final int profile=0x7f07001c;
        public static final int opencv_licence=0x7f07001d;
        public static final int ffmpeg_licence=0x7f07001e;
        public static final int javacv_licence=0x7f07001f;
        public static final int licence=0x7f070020;
    }
    public static final class style {
        public static final int VideoBaseTheme=0x7f080000;
        public static final int VideoTheme=0x7f080001;
        public static final int SettingsTheme=0x7f080002;
        public static final int SettingsActionBar=0x7f080003;
        public static final int MediaButtonRed=0x7f080004;
        public static final int MediaButtonGreen=0x7f080005;
    }
    public static final class xml {
        public static final int preference_headers=0x7f040000;
        public static final int preferences_alert=0x7f040001;
        public static final int preferences_audio=0x7f040002;
        public static final int preferences_ui=0x7f040003;
        public static final int preferences_video=0x7f040004;
    }
    public static final class array {
        public static final int h264_profile_name=0x7f050000;
        public static final int h264_profile_value=0x7f050001;
        public static final int h264_preset_name=0x7f050002;
        public static final int h264_preset_value=0x7f050003;
        public static final int h264_tune_name=0x7f050004;
        public static final int h264_tune_value=0x7f050005;
    }
}
