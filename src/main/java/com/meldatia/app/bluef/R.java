package com.meldatia.app.bluef;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int widget_action_texts=0x7f080002;
        public static final int widget_action_values=0x7f080000;
        public static final int widget_size_texts=0x7f080003;
        public static final int widget_size_values=0x7f080001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int accent=0x7f050001;
        public static final int materialcolorpicker__blue=0x7f050004;
        public static final int materialcolorpicker__green=0x7f050003;
        public static final int materialcolorpicker__grey=0x7f050005;
        public static final int materialcolorpicker__lightgrey=0x7f050006;
        public static final int materialcolorpicker__red=0x7f050002;
        public static final int primary_dark=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int blue_circle=0x7f020000;
        public static final int blue_progress=0x7f020001;
        public static final int blue_widget=0x7f020002;
        public static final int brightness=0x7f020003;
        public static final int clock=0x7f020004;
        public static final int diag=0x7f020005;
        public static final int dotted_widget=0x7f020006;
        public static final int download=0x7f020007;
        public static final int edit=0x7f020008;
        public static final int exit=0x7f020009;
        public static final int filter=0x7f02000a;
        public static final int green_circle=0x7f02000b;
        public static final int green_progress=0x7f02000c;
        public static final int half=0x7f02000d;
        public static final int hilite=0x7f02000e;
        public static final int ic_launcher=0x7f02000f;
        public static final int opacity=0x7f020010;
        public static final int pause=0x7f020011;
        public static final int red_circle=0x7f020012;
        public static final int red_progress=0x7f020013;
        public static final int rounded_corners=0x7f020014;
        public static final int settings=0x7f020015;
        public static final int small_icon=0x7f020016;
        public static final int vert=0x7f020017;
        public static final int widget_icon=0x7f020018;
    }
    public static final class id {
        public static final int blueSeekBar=0x7f0a000e;
        public static final int btnSettings=0x7f0a0007;
        public static final int cell=0x7f0a0019;
        public static final int chkAutoBright=0x7f0a0004;
        public static final int chkPreview=0x7f0a0009;
        public static final int chkWidget=0x7f0a0008;
        public static final int clickGuard=0x7f0a0011;
        public static final int colorView=0x7f0a000b;
        public static final int greenSeekBar=0x7f0a000d;
        public static final int gridFilter=0x7f0a0002;
        public static final int imgIcon=0x7f0a0015;
        public static final int imgOnOff=0x7f0a0017;
        public static final int imgSettings=0x7f0a0018;
        public static final int layout=0x7f0a0014;
        public static final int layoutForm=0x7f0a0001;
        public static final int layoutMain=0x7f0a0000;
        public static final int message=0x7f0a001a;
        public static final int redSeekBar=0x7f0a000c;
        public static final int seekBrightness=0x7f0a0005;
        public static final int seekOpacity=0x7f0a0003;
        public static final int textView=0x7f0a000f;
        public static final int title=0x7f0a0016;
        public static final int txtAutoOff=0x7f0a001c;
        public static final int txtAutoOn=0x7f0a001b;
        public static final int txtAutoTitle=0x7f0a000a;
        public static final int txtFrom=0x7f0a001d;
        public static final int txtHex=0x7f0a0010;
        public static final int txtRGB=0x7f0a0012;
        public static final int txtTimer=0x7f0a0006;
        public static final int txtTip=0x7f0a0013;
        public static final int txtTo=0x7f0a001e;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int auto_title=0x7f030001;
        public static final int color_picker=0x7f030002;
        public static final int custom_notification=0x7f030003;
        public static final int grid_cell=0x7f030004;
        public static final int time_editor=0x7f030005;
    }
    public static final class string {
        public static final int add_to_auto_start=0x7f070019;
        public static final int app_name=0x7f070000;
        public static final int auto=0x7f07000b;
        public static final int auto_start=0x7f070024;
        public static final int auto_timer=0x7f070010;
        public static final int buy_url=0x7f070003;
        public static final int clear_and_exit=0x7f07002e;
        public static final int click_notification=0x7f07001d;
        public static final int confirm_exit=0x7f070030;
        public static final int contact_us=0x7f07002b;
        public static final int custom_filter_color=0x7f070009;
        public static final int disable=0x7f070016;
        public static final int display_brightness=0x7f070014;
        public static final int exit=0x7f070031;
        public static final int exit_message=0x7f07002f;
        public static final int feedback=0x7f07002c;
        public static final int filter_color=0x7f07000e;
        public static final int filter_darkness=0x7f07000f;
        public static final int get_pro=0x7f070004;
        public static final int get_pro_message=0x7f070005;
        public static final int half_preview=0x7f070012;
        public static final int hide_notification=0x7f070026;
        public static final int if_you_like=0x7f070029;
        public static final int in_the_mi=0x7f070027;
        public static final int make_widget_transparent=0x7f070022;
        public static final int no_filter_permission=0x7f070007;
        public static final int no_settings_permission=0x7f070008;
        public static final int pause_filter=0x7f07001b;
        public static final int pause_message=0x7f07001c;
        public static final int permission_required=0x7f070006;
        public static final int rate_this_app=0x7f07002a;
        public static final int rate_url=0x7f070001;
        public static final int remove_notification=0x7f070025;
        public static final int screen_widget=0x7f070011;
        public static final int set_active_period=0x7f070015;
        public static final int set_default=0x7f07000a;
        public static final int settings=0x7f07000d;
        public static final int share_url=0x7f070002;
        public static final int show_diagonal_half_preview=0x7f07001e;
        public static final int specify_filter=0x7f070018;
        public static final int start_and_stop_time=0x7f07000c;
        public static final int timer_off=0x7f070013;
        public static final int tip_keep_blue_low=0x7f070017;
        public static final int unable_to_open_mi=0x7f07002d;
        public static final int widget_click_action=0x7f07001f;
        public static final int widget_double_click_action=0x7f070021;
        public static final int widget_long_click_action=0x7f070020;
        public static final int widget_size=0x7f070023;
        public static final int xiaomi=0x7f070028;
        public static final int xiaomi_phone_detected=0x7f07001a;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int Button=0x7f090007;
        public static final int Divider=0x7f090001;
        public static final int Header=0x7f090002;
        public static final int Header2=0x7f090003;
        public static final int HeaderIcon=0x7f090004;
        public static final int HeaderIcon2=0x7f090005;
        public static final int HeaderRow=0x7f090006;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
