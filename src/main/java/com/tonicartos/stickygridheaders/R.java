package com.tonicartos.stickygridheaders;

public final class R {
    public static final class anim {
        public static int popup_info_in = 0x7f040000;
        public static int popup_info_out = 0x7f040001;
        public static int popup_new_in = 0x7f040002;
        public static int popup_new_out = 0x7f040003;
    }

    public static final class array {
        public static int day_of_week_names = 0x7f0a0000;
        public static int purchase_sku_descriptions = 0x7f0a0009;
        public static int purchase_sku_names = 0x7f0a0008;
        public static int purchase_sku_prices = 0x7f0a000a;
        public static int purchase_skus = 0x7f0a0005;
        public static int reminderpicker_custom_days = 0x7f0a0004;
        public static int reminderpicker_custom_hours = 0x7f0a0003;
        public static int reminderpicker_custom_minutes = 0x7f0a0002;
        public static int reminderpicker_presets = 0x7f0a0001;
        public static int setting_language_names = 0x7f0a0006;
        public static int setting_language_values = 0x7f0a0007;
    }

    public static final class attr {
        public static int adSize = 0x7f010000;
        public static int adSizes = 0x7f010001;
        public static int adUnitId = 0x7f010002;
        public static int appTheme = 0x7f010011;
        public static int buyButtonAppearance = 0x7f010018;
        public static int buyButtonHeight = 0x7f010015;
        public static int buyButtonText = 0x7f010017;
        public static int buyButtonWidth = 0x7f010016;
        public static int cameraBearing = 0x7f010004;
        public static int cameraTargetLat = 0x7f010005;
        public static int cameraTargetLng = 0x7f010006;
        public static int cameraTilt = 0x7f010007;
        public static int cameraZoom = 0x7f010008;
        public static int environment = 0x7f010012;
        public static int fragmentMode = 0x7f010014;
        public static int fragmentStyle = 0x7f010013;
        public static int mapType = 0x7f010003;
        public static int maskedWalletDetailsBackground = 0x7f01001b;
        public static int maskedWalletDetailsButtonBackground = 0x7f01001d;
        public static int maskedWalletDetailsButtonTextAppearance = 0x7f01001c;
        public static int maskedWalletDetailsHeaderTextAppearance = 0x7f01001a;
        public static int maskedWalletDetailsLogoImageType = 0x7f01001f;
        public static int maskedWalletDetailsLogoTextColor = 0x7f01001e;
        public static int maskedWalletDetailsTextAppearance = 0x7f010019;
        public static int uiCompass = 0x7f010009;
        public static int uiRotateGestures = 0x7f01000a;
        public static int uiScrollGestures = 0x7f01000b;
        public static int uiTiltGestures = 0x7f01000c;
        public static int uiZoomControls = 0x7f01000d;
        public static int uiZoomGestures = 0x7f01000e;
        public static int useViewLifecycle = 0x7f01000f;
        public static int zOrderOnTop = 0x7f010010;
    }

    public static final class color {
        public static int button_blue = 0x7f080056;
        public static int button_green = 0x7f080058;
        public static int button_red = 0x7f080057;
        public static int calendar_color_0 = 0x7f080017;
        public static int calendar_color_1 = 0x7f080018;
        public static int calendar_color_10 = 0x7f080021;
        public static int calendar_color_11 = 0x7f080022;
        public static int calendar_color_12 = 0x7f080023;
        public static int calendar_color_13 = 0x7f080024;
        public static int calendar_color_14 = 0x7f080025;
        public static int calendar_color_15 = 0x7f080026;
        public static int calendar_color_16 = 0x7f080027;
        public static int calendar_color_17 = 0x7f080028;
        public static int calendar_color_18 = 0x7f080029;
        public static int calendar_color_19 = 0x7f08002a;
        public static int calendar_color_2 = 0x7f080019;
        public static int calendar_color_20 = 0x7f08002b;
        public static int calendar_color_3 = 0x7f08001a;
        public static int calendar_color_4 = 0x7f08001b;
        public static int calendar_color_5 = 0x7f08001c;
        public static int calendar_color_6 = 0x7f08001d;
        public static int calendar_color_7 = 0x7f08001e;
        public static int calendar_color_8 = 0x7f08001f;
        public static int calendar_color_9 = 0x7f080020;
        public static int common_action_bar_splitter = 0x7f080009;
        public static int common_signin_btn_dark_text_default = 0x7f080000;
        public static int common_signin_btn_dark_text_disabled = 0x7f080002;
        public static int common_signin_btn_dark_text_focused = 0x7f080003;
        public static int common_signin_btn_dark_text_pressed = 0x7f080001;
        public static int common_signin_btn_default_background = 0x7f080008;
        public static int common_signin_btn_light_text_default = 0x7f080004;
        public static int common_signin_btn_light_text_disabled = 0x7f080006;
        public static int common_signin_btn_light_text_focused = 0x7f080007;
        public static int common_signin_btn_light_text_pressed = 0x7f080005;
        public static int common_signin_btn_text_dark = 0x7f080059;
        public static int common_signin_btn_text_light = 0x7f08005a;
        public static int date_weekend = 0x7f080030;
        public static int date_weekend_selected = 0x7f080031;
        public static int datepicker_deselected = 0x7f080048;
        public static int datepicker_selected = 0x7f080047;
        public static int datepicker_selection_color = 0x7f08002f;
        public static int day_row_grey = 0x7f080032;
        public static int day_row_white = 0x7f080033;
        public static int day_select_rect_border_color = 0x7f080037;
        public static int day_select_rect_color = 0x7f080036;
        public static int day_stroke_color = 0x7f080034;
        public static int day_text_color = 0x7f080035;
        public static int edit_event_text_inactive = 0x7f080049;
        public static int edit_event_text_sub = 0x7f08004a;
        public static int event_text_color = 0x7f080038;
        public static int keyboard_snooze_static_text_bg = 0x7f08004d;
        public static int keyboard_snooze_static_text_color = 0x7f08004c;
        public static int months_bg_color = 0x7f08003f;
        public static int months_bg_color_dim = 0x7f080040;
        public static int months_bg_selected = 0x7f080041;
        public static int months_bg_selected_datepicker = 0x7f080042;
        public static int months_stroke = 0x7f08003c;
        public static int months_stroke_curr_date = 0x7f08003e;
        public static int months_stroke_selected = 0x7f08003d;
        public static int months_text_color = 0x7f080043;
        public static int months_text_color_dim = 0x7f080045;
        public static int months_text_color_light = 0x7f080044;
        public static int months_triangle_default = 0x7f080046;
        public static int months_weeknames_bg = 0x7f08003b;
        public static int purchase_bg = 0x7f080055;
        public static int round_rect_color = 0x7f08004b;
        public static int text_blednii_kak_ia_posle_vodki = 0x7f08002e;
        public static int text_color_selector = 0x7f08005b;
        public static int text_color_weekend_selector = 0x7f08005c;
        public static int text_default = 0x7f08002c;
        public static int text_enabling_selector = 0x7f08005d;
        public static int text_white = 0x7f08002d;
        public static int wallet_bright_foreground_disabled_holo_light = 0x7f08000f;
        public static int wallet_bright_foreground_holo_dark = 0x7f08000a;
        public static int wallet_bright_foreground_holo_light = 0x7f080010;
        public static int wallet_dim_foreground_disabled_holo_dark = 0x7f08000c;
        public static int wallet_dim_foreground_holo_dark = 0x7f08000b;
        public static int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f08000e;
        public static int wallet_dim_foreground_inverse_holo_dark = 0x7f08000d;
        public static int wallet_highlighted_text_holo_dark = 0x7f080014;
        public static int wallet_highlighted_text_holo_light = 0x7f080013;
        public static int wallet_hint_foreground_holo_dark = 0x7f080012;
        public static int wallet_hint_foreground_holo_light = 0x7f080011;
        public static int wallet_holo_blue_light = 0x7f080015;
        public static int wallet_link_text_light = 0x7f080016;
        public static int wallet_primary_text_holo_light = 0x7f08005e;
        public static int wallet_secondary_text_holo_dark = 0x7f08005f;
        public static int week_date = 0x7f080039;
        public static int week_date_current = 0x7f08003a;
        public static int widget_current_day = 0x7f080053;
        public static int widget_gray = 0x7f08004f;
        public static int widget_holiday = 0x7f080054;
        public static int widget_month_outline = 0x7f080051;
        public static int widget_month_outline_transparent = 0x7f080052;
        public static int widget_transparent = 0x7f080050;
        public static int widget_white = 0x7f08004e;
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f0b0001;
        public static int activity_vertical_margin = 0x7f0b0002;
        public static int arc_radius = 0x7f0b0013;
        public static int arc_radius_offset = 0x7f0b0014;
        public static int color_chooser_padding = 0x7f0b0010;
        public static int day_event_select_rect_height = 0x7f0b0005;
        public static int day_event_select_rect_width = 0x7f0b0004;
        public static int list_item_padding = 0x7f0b0017;
        public static int list_padding = 0x7f0b0016;
        public static int min_day_event_height = 0x7f0b0028;
        public static int month_edit_button = 0x7f0b000f;
        public static int month_stroke_width = 0x7f0b000d;
        public static int month_text_padding = 0x7f0b000e;
        public static int popupheight = 0x7f0b0022;
        public static int popupheight_small = 0x7f0b0024;
        public static int popuphuinushka = 0x7f0b0023;
        public static int round_stroke_width = 0x7f0b0015;
        public static int row_height = 0x7f0b000c;
        public static int scroll_margin = 0x7f0b0003;
        public static int text_popup_large = 0x7f0b0025;
        public static int text_popup_medium = 0x7f0b0026;
        public static int text_popup_small = 0x7f0b0027;
        public static int week_event_date_width = 0x7f0b0008;
        public static int week_event_height = 0x7f0b0007;
        public static int week_event_icon_size = 0x7f0b000a;
        public static int week_event_poloska = 0x7f0b0006;
        public static int week_event_width = 0x7f0b0009;
        public static int week_event_widget_width = 0x7f0b000b;
        public static int widget_height = 0x7f0b0018;
        public static int widget_margin = 0x7f0b0000;
        public static int widget_month_item_height = 0x7f0b001c;
        public static int widget_month_item_height_half = 0x7f0b001d;
        public static int widget_month_text_size = 0x7f0b001e;
        public static int widget_months_height = 0x7f0b0019;
        public static int widget_text_size_huge = 0x7f0b001f;
        public static int widget_text_size_large = 0x7f0b0020;
        public static int widget_text_size_medium = 0x7f0b0021;
        public static int widget_week_height = 0x7f0b001b;
        public static int widget_width = 0x7f0b001a;
        public static int width_fix_custom = 0x7f0b0012;
        public static int width_fix_presets = 0x7f0b0011;
    }

    public static final class drawable {
        public static int add_it = 0x7f020000;
        public static int add_reminder_description = 0x7f020001;
        public static int alarm = 0x7f020002;
        public static int alarm_line = 0x7f020003;
        public static int arrow_right = 0x7f020004;
        public static int arrow_right_disabled = 0x7f020005;
        public static int arrow_selector = 0x7f020006;
        public static int attendees_description = 0x7f020007;
        public static int bottom_view_bg = 0x7f020008;
        public static int bubble_gray = 0x7f020009;
        public static int bubble_white = 0x7f02000a;
        public static int bubble_white_huinushka = 0x7f02000b;
        public static int bubble_white_huinushka_rev = 0x7f02000c;
        public static int button = 0x7f02000d;
        public static int button_bg_selector = 0x7f02000e;
        public static int button_pressed = 0x7f02000f;
        public static int button_shop = 0x7f020010;
        public static int button_shop_bg_selector = 0x7f020011;
        public static int calendar_black = 0x7f020012;
        public static int calendar_white = 0x7f020013;
        public static int check = 0x7f020014;
        public static int check_checked = 0x7f020015;
        public static int check_selector = 0x7f020016;
        public static int check_selector_text = 0x7f020017;
        public static int clock = 0x7f020018;
        public static int clock_white = 0x7f020019;
        public static int common_full_open_on_phone = 0x7f02001a;
        public static int common_ic_googleplayservices = 0x7f02001b;
        public static int common_signin_btn_icon_dark = 0x7f02001c;
        public static int common_signin_btn_icon_disabled_dark = 0x7f02001d;
        public static int common_signin_btn_icon_disabled_focus_dark = 0x7f02001e;
        public static int common_signin_btn_icon_disabled_focus_light = 0x7f02001f;
        public static int common_signin_btn_icon_disabled_light = 0x7f020020;
        public static int common_signin_btn_icon_focus_dark = 0x7f020021;
        public static int common_signin_btn_icon_focus_light = 0x7f020022;
        public static int common_signin_btn_icon_light = 0x7f020023;
        public static int common_signin_btn_icon_normal_dark = 0x7f020024;
        public static int common_signin_btn_icon_normal_light = 0x7f020025;
        public static int common_signin_btn_icon_pressed_dark = 0x7f020026;
        public static int common_signin_btn_icon_pressed_light = 0x7f020027;
        public static int common_signin_btn_text_dark = 0x7f020028;
        public static int common_signin_btn_text_disabled_dark = 0x7f020029;
        public static int common_signin_btn_text_disabled_focus_dark = 0x7f02002a;
        public static int common_signin_btn_text_disabled_focus_light = 0x7f02002b;
        public static int common_signin_btn_text_disabled_light = 0x7f02002c;
        public static int common_signin_btn_text_focus_dark = 0x7f02002d;
        public static int common_signin_btn_text_focus_light = 0x7f02002e;
        public static int common_signin_btn_text_light = 0x7f02002f;
        public static int common_signin_btn_text_normal_dark = 0x7f020030;
        public static int common_signin_btn_text_normal_light = 0x7f020031;
        public static int common_signin_btn_text_pressed_dark = 0x7f020032;
        public static int common_signin_btn_text_pressed_light = 0x7f020033;
        public static int datepicker_bg_selector = 0x7f020034;
        public static int day_border = 0x7f020035;
        public static int day_description = 0x7f020036;
        public static int delete = 0x7f020037;
        public static int dialog_bg = 0x7f020038;
        public static int field_bg = 0x7f020039;
        public static int field_bg_selected = 0x7f02003a;
        public static int frame = 0x7f02003b;
        public static int grid_color_selector = 0x7f02003c;
        public static int header_bg = 0x7f02003d;
        public static int help = 0x7f02003e;
        public static int help_line = 0x7f02003f;
        public static int hour_bg_selector = 0x7f020040;
        public static int ic_alarm_dark = 0x7f020041;
        public static int ic_alarm_light = 0x7f020042;
        public static int ic_chooser = 0x7f020043;
        public static int ic_file = 0x7f020044;
        public static int ic_folder = 0x7f020045;
        public static int ic_group_black = 0x7f020046;
        public static int ic_group_white = 0x7f020047;
        public static int ic_help_dark = 0x7f020048;
        public static int ic_help_light = 0x7f020049;
        public static int ic_launcher = 0x7f02004a;
        public static int ic_menu_add = 0x7f02004b;
        public static int ic_menu_cancel = 0x7f02004c;
        public static int ic_menu_save = 0x7f02004d;
        public static int ic_people_dark = 0x7f02004e;
        public static int ic_people_light = 0x7f02004f;
        public static int ic_plusone_medium_off_client = 0x7f020050;
        public static int ic_plusone_small_off_client = 0x7f020051;
        public static int ic_plusone_standard_off_client = 0x7f020052;
        public static int ic_plusone_tall_off_client = 0x7f020053;
        public static int ic_question_black = 0x7f020054;
        public static int ic_question_white = 0x7f020055;
        public static int ic_reminder_black = 0x7f020056;
        public static int ic_reminder_white = 0x7f020057;
        public static int linse = 0x7f020058;
        public static int logo = 0x7f020059;
        public static int make_new_calendars_description = 0x7f02005a;
        public static int month_description = 0x7f02005b;
        public static int move = 0x7f02005c;
        public static int options = 0x7f02005d;
        public static int pencil = 0x7f02005e;
        public static int pencil_white = 0x7f02005f;
        public static int powered_by_google_dark = 0x7f020060;
        public static int powered_by_google_light = 0x7f020061;
        public static int scale = 0x7f020062;
        public static int small_alarm = 0x7f020063;
        public static int small_alarm_line = 0x7f020064;
        public static int small_help = 0x7f020065;
        public static int small_help_line = 0x7f020066;
        public static int small_users = 0x7f020067;
        public static int small_users_line = 0x7f020068;
        public static int snoozepicker_bg_selector = 0x7f020069;
        public static int splash_icon = 0x7f02006a;
        public static int square = 0x7f02006b;
        public static int tab_bg = 0x7f02006c;
        public static int tab_bg_selected = 0x7f02006d;
        public static int tab_bg_selector = 0x7f02006e;
        public static int top_stroke = 0x7f02006f;
        public static int transpanent = 0x7f020070;
        public static int triangle = 0x7f020071;
        public static int users = 0x7f020072;
        public static int users_line = 0x7f020073;
        public static int week_description = 0x7f020074;
        public static int widget_day_preview = 0x7f020075;
        public static int widget_huinushka = 0x7f020076;
        public static int widget_month_border = 0x7f020077;
        public static int widget_month_border_transparent = 0x7f020078;
        public static int widget_months_preview = 0x7f020079;
        public static int widget_week_preview = 0x7f02007a;
        public static int zebra_list_grey = 0x7f02007b;
        public static int zebra_list_white = 0x7f02007c;
    }

    public static final class id {
        public static int accept_invitation = 0x7f0c00cd;
        public static int account_name = 0x7f0c00db;
        public static int action_search = 0x7f0c0166;
        public static int add = 0x7f0c0016;
        public static int add_reminder = 0x7f0c012e;
        public static int alert_dismiss_all = 0x7f0c00a6;
        public static int alert_events_list = 0x7f0c00a7;
        public static int alert_snooze_all = 0x7f0c00a5;
        public static int attach_add = 0x7f0c0019;
        public static int attach_content = 0x7f0c001e;
        public static int attachment_delete = 0x7f0c001c;
        public static int attachment_lbl = 0x7f0c0017;
        public static int attachment_name = 0x7f0c001b;
        public static int attachments_container = 0x7f0c009c;
        public static int attendee_address = 0x7f0c0021;
        public static int attendee_delete = 0x7f0c001f;
        public static int attendee_edit_checkbox = 0x7f0c0028;
        public static int attendee_edit_header = 0x7f0c0026;
        public static int attendee_edit_name = 0x7f0c0027;
        public static int attendee_email = 0x7f0c0020;
        public static int attendee_name = 0x7f0c001d;
        public static int attendee_response_status = 0x7f0c0024;
        public static int attendee_tel = 0x7f0c0022;
        public static int attendees = 0x7f0c00d0;
        public static int bg = 0x7f0c0138;
        public static int bg_1 = 0x7f0c013f;
        public static int bg_2 = 0x7f0c0144;
        public static int book_now = 0x7f0c000f;
        public static int button = 0x7f0c00b8;
        public static int buttons = 0x7f0c00df;
        public static int buyButton = 0x7f0c000b;
        public static int buy_all = 0x7f0c010b;
        public static int buy_all_button = 0x7f0c0109;
        public static int buy_button = 0x7f0c00e1;
        public static int buy_now = 0x7f0c0010;
        public static int buy_with_google = 0x7f0c0011;
        public static int calListView = 0x7f0c00f7;
        public static int calendar_button = 0x7f0c005e;
        public static int calendar_checkbox = 0x7f0c00ad;
        public static int calendar_color = 0x7f0c005f;
        public static int calendar_delete = 0x7f0c00b1;
        public static int calendar_name = 0x7f0c00ac;
        public static int calendar_text = 0x7f0c0060;
        public static int chooser_grid_content = 0x7f0c0093;
        public static int classic = 0x7f0c0012;
        public static int clock = 0x7f0c0099;
        public static int contact_address = 0x7f0c00a1;
        public static int contact_email = 0x7f0c00a0;
        public static int contact_name = 0x7f0c009f;
        public static int contact_phone = 0x7f0c00a2;
        public static int content = 0x7f0c006e;
        public static int date = 0x7f0c0141;
        public static int date_day = 0x7f0c0149;
        public static int datepicker_bottom = 0x7f0c00b7;
        public static int datepicker_button_save = 0x7f0c0096;
        public static int datepicker_button_time = 0x7f0c0094;
        public static int datepicker_date = 0x7f0c0095;
        public static int datepicker_hour = 0x7f0c0134;
        public static int datepicker_top = 0x7f0c00b5;
        public static int dates_container = 0x7f0c014d;
        public static int day = 0x7f0c0140;
        public static int dayOfWeek = 0x7f0c0142;
        public static int day_number = 0x7f0c014a;
        public static int day_view = 0x7f0c0031;
        public static int days_chooser = 0x7f0c002f;
        public static int days_pager = 0x7f0c002e;
        public static int days_state1 = 0x7f0c002b;
        public static int days_state2 = 0x7f0c002c;
        public static int decline_invitation = 0x7f0c00cf;
        public static int delete_contact = 0x7f0c009e;
        public static int desctiption1 = 0x7f0c00dd;
        public static int divider = 0x7f0c0136;
        public static int done = 0x7f0c00b4;
        public static int drugZone = 0x7f0c002d;
        public static int edit = 0x7f0c00b2;
        public static int edit_activity_privacy_text = 0x7f0c004f;
        public static int edit_activity_show_me_as_text = 0x7f0c004d;
        public static int edit_all_day_flag = 0x7f0c003d;
        public static int edit_all_day_flag_checkbox = 0x7f0c003e;
        public static int edit_attendee_click = 0x7f0c0040;
        public static int edit_attendee_text = 0x7f0c0041;
        public static int edit_calendar_title1 = 0x7f0c009a;
        public static int edit_calendar_title2 = 0x7f0c009b;
        public static int edit_choose_calendar_click = 0x7f0c0036;
        public static int edit_choose_calendar_color = 0x7f0c0037;
        public static int edit_choose_calendar_text = 0x7f0c0038;
        public static int edit_container = 0x7f0c00c6;
        public static int edit_delete = 0x7f0c0050;
        public static int edit_description_click = 0x7f0c0045;
        public static int edit_description_text = 0x7f0c0044;
        public static int edit_end_click = 0x7f0c003b;
        public static int edit_end_text = 0x7f0c003c;
        public static int edit_event_name = 0x7f0c0035;
        public static int edit_location_click = 0x7f0c0042;
        public static int edit_location_text = 0x7f0c0043;
        public static int edit_new_reminder_click = 0x7f0c0023;
        public static int edit_reminder_click = 0x7f0c0054;
        public static int edit_reminder_delete = 0x7f0c0057;
        public static int edit_reminder_text = 0x7f0c0055;
        public static int edit_reminder_time = 0x7f0c0056;
        public static int edit_reminders_list = 0x7f0c003f;
        public static int edit_repeat_click = 0x7f0c0046;
        public static int edit_repeat_end_click = 0x7f0c004a;
        public static int edit_repeat_end_text = 0x7f0c004b;
        public static int edit_repeat_event0 = 0x7f0c0032;
        public static int edit_repeat_event1 = 0x7f0c0033;
        public static int edit_repeat_event2 = 0x7f0c0052;
        public static int edit_repeat_event3 = 0x7f0c0053;
        public static int edit_repeat_event4 = 0x7f0c0058;
        public static int edit_repeat_event5 = 0x7f0c0059;
        public static int edit_repeat_start_click = 0x7f0c0048;
        public static int edit_repeat_start_text = 0x7f0c0049;
        public static int edit_repeat_text = 0x7f0c0047;
        public static int edit_start_click = 0x7f0c0039;
        public static int edit_start_text = 0x7f0c003a;
        public static int email = 0x7f0c00cc;
        public static int event = 0x7f0c014b;
        public static int event_color = 0x7f0c015d;
        public static int event_dates_layout = 0x7f0c0077;
        public static int event_name = 0x7f0c015e;
        public static int event_row_end = 0x7f0c007b;
        public static int event_row_place = 0x7f0c007e;
        public static int event_row_start = 0x7f0c0078;
        public static int event_save = 0x7f0c0034;
        public static int events_container = 0x7f0c015f;
        public static int evnets_list = 0x7f0c006d;
        public static int explorer_fragment = 0x7f0c0091;
        public static int export_all_day_flag = 0x7f0c005a;
        public static int export_all_day_flag_checkbox = 0x7f0c005b;
        public static int export_email = 0x7f0c005d;
        public static int export_sd = 0x7f0c005c;
        public static int file_icon = 0x7f0c00a3;
        public static int file_name = 0x7f0c00a4;
        public static int fullscreen_event_color = 0x7f0c00a9;
        public static int fullscreen_time = 0x7f0c00ab;
        public static int fullscreen_title = 0x7f0c00aa;
        public static int grayscale = 0x7f0c0013;
        public static int grid = 0x7f0c0092;
        public static int holo_dark = 0x7f0c0006;
        public static int holo_light = 0x7f0c0007;
        public static int hybrid = 0x7f0c0001;
        public static int icons_container = 0x7f0c0071;
        public static int import_button = 0x7f0c0061;
        public static int insert_attachment = 0x7f0c009d;
        public static int invitation_panel = 0x7f0c00cb;
        public static int item = 0x7f0c015c;
        public static int item0 = 0x7f0c014e;
        public static int item0_date = 0x7f0c014f;
        public static int item1 = 0x7f0c0150;
        public static int item1_date = 0x7f0c0151;
        public static int item2 = 0x7f0c0152;
        public static int item2_date = 0x7f0c0153;
        public static int item3 = 0x7f0c0154;
        public static int item3_date = 0x7f0c0155;
        public static int item4 = 0x7f0c0156;
        public static int item4_date = 0x7f0c0157;
        public static int item5 = 0x7f0c0158;
        public static int item5_date = 0x7f0c0159;
        public static int item6 = 0x7f0c015a;
        public static int item6_date = 0x7f0c015b;
        public static int keyboard = 0x7f0c00a8;
        public static int keyboard_layout = 0x7f0c0051;
        public static int layout_attachments = 0x7f0c0018;
        public static int layout_contacts = 0x7f0c001a;
        public static int list = 0x7f0c0025;
        public static int list_alarm = 0x7f0c0068;
        public static int list_attendee = 0x7f0c0067;
        public static int list_event_color = 0x7f0c0064;
        public static int list_header_date = 0x7f0c0062;
        public static int list_header_dayname = 0x7f0c0063;
        public static int list_offset = 0x7f0c014c;
        public static int list_question = 0x7f0c0069;
        public static int list_time = 0x7f0c0065;
        public static int list_title = 0x7f0c0066;
        public static int main_layout = 0x7f0c013b;
        public static int main_title = 0x7f0c0107;
        public static int make_new_canendars = 0x7f0c012d;
        public static int match_parent = 0x7f0c000d;
        public static int menu_add = 0x7f0c0163;
        public static int menu_cancel = 0x7f0c0161;
        public static int menu_edit = 0x7f0c0162;
        public static int menu_save = 0x7f0c0160;
        public static int menu_search = 0x7f0c0164;
        public static int menu_settings = 0x7f0c0165;
        public static int monochrome = 0x7f0c0014;
        public static int month_button_delete = 0x7f0c0083;
        public static int month_button_duplicate = 0x7f0c0082;
        public static int month_button_edit = 0x7f0c0081;
        public static int month_event_color_strip = 0x7f0c0076;
        public static int month_event_description = 0x7f0c0075;
        public static int month_event_end = 0x7f0c007d;
        public static int month_event_end_header = 0x7f0c007c;
        public static int month_event_place = 0x7f0c0080;
        public static int month_event_place_header = 0x7f0c007f;
        public static int month_event_start = 0x7f0c007a;
        public static int month_event_start_header = 0x7f0c0079;
        public static int month_event_title = 0x7f0c0070;
        public static int month_info_layout = 0x7f0c006f;
        public static int month_view = 0x7f0c012c;
        public static int months_chooser = 0x7f0c006c;
        public static int months_pager = 0x7f0c006b;
        public static int months_state = 0x7f0c006a;
        public static int name = 0x7f0c00ba;
        public static int new_cal = 0x7f0c00b3;
        public static int new_event_action = 0x7f0c0146;
        public static int none = 0x7f0c0002;
        public static int normal = 0x7f0c0003;
        public static int options_text = 0x7f0c0148;
        public static int parent = 0x7f0c013e;
        public static int poloska = 0x7f0c0143;
        public static int popup_attendee_icon = 0x7f0c0072;
        public static int popup_button_delete = 0x7f0c00c9;
        public static int popup_button_duplicate = 0x7f0c00c8;
        public static int popup_button_edit = 0x7f0c00c7;
        public static int popup_button_new = 0x7f0c0137;
        public static int popup_button_paste = 0x7f0c0135;
        public static int popup_clock_icon = 0x7f0c0073;
        public static int popup_decor = 0x7f0c013c;
        public static int popup_decor_color = 0x7f0c013d;
        public static int popup_event_color_strip = 0x7f0c00be;
        public static int popup_event_description = 0x7f0c00bf;
        public static int popup_event_end = 0x7f0c00c3;
        public static int popup_event_end_header = 0x7f0c00c2;
        public static int popup_event_place = 0x7f0c00c5;
        public static int popup_event_place_header = 0x7f0c00c4;
        public static int popup_event_start = 0x7f0c00c1;
        public static int popup_event_start_header = 0x7f0c00c0;
        public static int popup_event_title = 0x7f0c00bd;
        public static int popup_huinushka = 0x7f0c00ca;
        public static int popup_info_layout = 0x7f0c00bc;
        public static int popup_question_icon = 0x7f0c0074;
        public static int price = 0x7f0c00de;
        public static int privacy_click = 0x7f0c004e;
        public static int production = 0x7f0c0008;
        public static int reminderpicker_button_save = 0x7f0c00da;
        public static int reminderpicker_button_switch = 0x7f0c00d7;
        public static int reminderpicker_date = 0x7f0c00d9;
        public static int reminderpicker_type = 0x7f0c00d8;
        public static int reminderpicker_type_0 = 0x7f0c00d4;
        public static int reminderpicker_type_1 = 0x7f0c00d5;
        public static int reminderpicker_type_2 = 0x7f0c00d6;
        public static int reminderpricker_type_custom_0 = 0x7f0c00d1;
        public static int reminderpricker_type_custom_1 = 0x7f0c00d2;
        public static int reminderpricker_type_custom_2 = 0x7f0c00d3;
        public static int root = 0x7f0c0097;
        public static int sandbox = 0x7f0c0009;
        public static int satellite = 0x7f0c0004;
        public static int save = 0x7f0c0015;
        public static int scroll = 0x7f0c0030;
        public static int scroll_container = 0x7f0c0145;
        public static int selectionDetails = 0x7f0c000c;
        public static int setting_alarm = 0x7f0c0101;
        public static int setting_alarm_ringtone = 0x7f0c00eb;
        public static int setting_alarm_ringtone_dlya_daunov = 0x7f0c00ed;
        public static int setting_alarm_ringtone_dlya_daunov_text = 0x7f0c00ee;
        public static int setting_alarm_ringtone_text = 0x7f0c00ec;
        public static int setting_alarm_row0 = 0x7f0c00e2;
        public static int setting_alarm_row0_0 = 0x7f0c00e3;
        public static int setting_alarm_row1 = 0x7f0c00e4;
        public static int setting_alarm_row1_0 = 0x7f0c00e5;
        public static int setting_alarm_row2 = 0x7f0c00e6;
        public static int setting_alarm_row2_0 = 0x7f0c00e7;
        public static int setting_alarm_row2_1 = 0x7f0c00e8;
        public static int setting_alarm_row2_2 = 0x7f0c00e9;
        public static int setting_alarm_row3 = 0x7f0c00ea;
        public static int setting_default_cal = 0x7f0c00fc;
        public static int setting_edit = 0x7f0c0102;
        public static int setting_edit_row0 = 0x7f0c00ef;
        public static int setting_edit_row0_0 = 0x7f0c00f0;
        public static int setting_edit_row0_1 = 0x7f0c00f1;
        public static int setting_edit_row0_2 = 0x7f0c00f2;
        public static int setting_edit_row0_3 = 0x7f0c00f3;
        public static int setting_edit_row0_4 = 0x7f0c00f4;
        public static int setting_edit_row0_5 = 0x7f0c00f5;
        public static int setting_edit_row0_6 = 0x7f0c00f6;
        public static int setting_export = 0x7f0c00ff;
        public static int setting_google_cal = 0x7f0c00fb;
        public static int setting_import = 0x7f0c00fe;
        public static int setting_languages = 0x7f0c00f9;
        public static int setting_reminder = 0x7f0c0103;
        public static int setting_reminder_row0 = 0x7f0c010c;
        public static int setting_reminder_row0_0 = 0x7f0c010d;
        public static int setting_reminder_row0_1 = 0x7f0c010e;
        public static int setting_reminder_row1 = 0x7f0c010f;
        public static int setting_reminder_row1_0 = 0x7f0c0110;
        public static int setting_reminder_row1_1 = 0x7f0c0111;
        public static int setting_reminder_row1_2 = 0x7f0c0112;
        public static int setting_reminder_row2 = 0x7f0c0113;
        public static int setting_reminder_row2_0 = 0x7f0c0114;
        public static int setting_reminder_row2_1 = 0x7f0c0115;
        public static int setting_reminder_row2_2 = 0x7f0c0116;
        public static int setting_reminder_row2_3 = 0x7f0c0117;
        public static int setting_reminder_row2_4 = 0x7f0c0118;
        public static int setting_row0 = 0x7f0c0119;
        public static int setting_row0_0 = 0x7f0c011a;
        public static int setting_row0_1 = 0x7f0c011b;
        public static int setting_row0_2 = 0x7f0c011c;
        public static int setting_row1 = 0x7f0c011d;
        public static int setting_row1_0 = 0x7f0c011e;
        public static int setting_row1_1 = 0x7f0c011f;
        public static int setting_row1_2 = 0x7f0c0120;
        public static int setting_row1_3 = 0x7f0c0121;
        public static int setting_row2 = 0x7f0c0122;
        public static int setting_row2_0 = 0x7f0c0123;
        public static int setting_row2_1 = 0x7f0c0124;
        public static int setting_row2_2 = 0x7f0c0125;
        public static int setting_row2_3 = 0x7f0c0126;
        public static int setting_row3 = 0x7f0c0127;
        public static int setting_row3_0 = 0x7f0c0128;
        public static int setting_row3_1 = 0x7f0c0129;
        public static int setting_row3_2 = 0x7f0c012a;
        public static int setting_shop = 0x7f0c0104;
        public static int setting_shown_cal = 0x7f0c00fd;
        public static int setting_support = 0x7f0c0106;
        public static int setting_sync = 0x7f0c00fa;
        public static int setting_today = 0x7f0c00f8;
        public static int setting_view = 0x7f0c0100;
        public static int setting_watsup = 0x7f0c0105;
        public static int setting_widget_calendars = 0x7f0c008d;
        public static int setting_widget_design = 0x7f0c0089;
        public static int setting_widget_design_0 = 0x7f0c008a;
        public static int setting_widget_design_1 = 0x7f0c008b;
        public static int setting_widget_design_2 = 0x7f0c008c;
        public static int show_me_as_click = 0x7f0c004c;
        public static int snooze_10_min = 0x7f0c00af;
        public static int snooze_15_min = 0x7f0c00b0;
        public static int snooze_5_min = 0x7f0c00ae;
        public static int strict_sandbox = 0x7f0c000a;
        public static int support_description = 0x7f0c012f;
        public static int tab_day = 0x7f0c0131;
        public static int tab_list = 0x7f0c0130;
        public static int tab_month = 0x7f0c0133;
        public static int tab_week = 0x7f0c0132;
        public static int tabs = 0x7f0c0029;
        public static int tentative_invitation = 0x7f0c00ce;
        public static int terrain = 0x7f0c0005;
        public static int text = 0x7f0c0090;
        public static int texts = 0x7f0c00dc;
        public static int time = 0x7f0c0098;
        public static int title = 0x7f0c002a;
        public static int title1 = 0x7f0c00b9;
        public static int title2 = 0x7f0c00bb;
        public static int try_all = 0x7f0c010a;
        public static int try_all_button = 0x7f0c0108;
        public static int try_button = 0x7f0c00e0;
        public static int view_pager = 0x7f0c00b6;
        public static int view_pager_in_code = 0x7f0c0000;
        public static int week_event_text = 0x7f0c013a;
        public static int week_event_time = 0x7f0c0139;
        public static int week_view = 0x7f0c012b;
        public static int weeks_chooser = 0x7f0c0087;
        public static int weeks_list = 0x7f0c0088;
        public static int weeks_pager = 0x7f0c0086;
        public static int weeks_state = 0x7f0c0084;
        public static int weeks_state2 = 0x7f0c0085;
        public static int widget_choose_calendar_color = 0x7f0c008e;
        public static int widget_choose_calendar_text = 0x7f0c008f;
        public static int widget_options = 0x7f0c0147;
        public static int wrap_content = 0x7f0c000e;
    }

    public static final class integer {
        public static int google_play_services_version = 0x7f090000;
    }

    public static final class layout {
        public static int activity_attendee_chooser = 0x7f030000;
        public static int activity_attendee_chooser_attachment_item = 0x7f030001;
        public static int activity_attendee_chooser_attachment_layout = 0x7f030002;
        public static int activity_attendee_chooser_item = 0x7f030003;
        public static int activity_attendee_edit = 0x7f030004;
        public static int activity_attendee_edit_item = 0x7f030005;
        public static int activity_days = 0x7f030006;
        public static int activity_days_fragment = 0x7f030007;
        public static int activity_edit_availability = 0x7f030008;
        public static int activity_edit_layout = 0x7f030009;
        public static int activity_edit_privacy = 0x7f03000a;
        public static int activity_edit_reminder_layout = 0x7f03000b;
        public static int activity_edit_repeat = 0x7f03000c;
        public static int activity_export_footer = 0x7f03000d;
        public static int activity_export_layout = 0x7f03000e;
        public static int activity_import_footer = 0x7f03000f;
        public static int activity_import_header = 0x7f030010;
        public static int activity_import_layout = 0x7f030011;
        public static int activity_list = 0x7f030012;
        public static int activity_list_header = 0x7f030013;
        public static int activity_list_item = 0x7f030014;
        public static int activity_months = 0x7f030015;
        public static int activity_months_fragment = 0x7f030016;
        public static int activity_months_list_item = 0x7f030017;
        public static int activity_search = 0x7f030018;
        public static int activity_weeks = 0x7f030019;
        public static int activity_weeks_fragment = 0x7f03001a;
        public static int activity_widget_layout = 0x7f03001b;
        public static int checkbox_row = 0x7f03001c;
        public static int chooser = 0x7f03001d;
        public static int color_chooser = 0x7f03001e;
        public static int color_chooser_item = 0x7f03001f;
        public static int datepicker_bottom_item = 0x7f030020;
        public static int datepicker_top = 0x7f030021;
        public static int day_event_layout = 0x7f030022;
        public static int edit_local_calendar_layout = 0x7f030023;
        public static int event_attendee = 0x7f030024;
        public static int event_attendee_item = 0x7f030025;
        public static int file = 0x7f030026;
        public static int fullscreen_notification = 0x7f030027;
        public static int fullscreen_notification_item = 0x7f030028;
        public static int google_calendar_item = 0x7f030029;
        public static int keyboard_snooze = 0x7f03002a;
        public static int language_view = 0x7f03002b;
        public static int local_calendar_item = 0x7f03002c;
        public static int local_calendar_item_edit = 0x7f03002d;
        public static int local_calendar_layout = 0x7f03002e;
        public static int month_keyboard_layout = 0x7f03002f;
        public static int new_event_layout = 0x7f030030;
        public static int popup_event_info = 0x7f030031;
        public static int popup_event_info_bottom = 0x7f030032;
        public static int popup_invitation_layout = 0x7f030033;
        public static int reminder_picker_mid_custom = 0x7f030034;
        public static int reminder_picker_mid_preset = 0x7f030035;
        public static int reminder_picker_top_custom = 0x7f030036;
        public static int reminder_picker_top_preset = 0x7f030037;
        public static int setting_email = 0x7f030038;
        public static int setting_email_header = 0x7f030039;
        public static int setting_email_list_item = 0x7f03003a;
        public static int setting_purchase_item = 0x7f03003b;
        public static int settings_alarm = 0x7f03003c;
        public static int settings_edit = 0x7f03003d;
        public static int settings_google_cal = 0x7f03003e;
        public static int settings_language = 0x7f03003f;
        public static int settings_main = 0x7f030040;
        public static int settings_purchase = 0x7f030041;
        public static int settings_reminder = 0x7f030042;
        public static int settings_view = 0x7f030043;
        public static int shown_calendar_layout = 0x7f030044;
        public static int splash = 0x7f030045;
        public static int support = 0x7f030046;
        public static int support_description = 0x7f030047;
        public static int tabs = 0x7f030048;
        public static int timepicker_hour_item = 0x7f030049;
        public static int timepicker_top = 0x7f03004a;
        public static int week_event_create_popup = 0x7f03004b;
        public static int week_event_layout = 0x7f03004c;
        public static int week_event_popup = 0x7f03004d;
        public static int week_event_popup_bottom = 0x7f03004e;
        public static int week_row_layout = 0x7f03004f;
        public static int widget_day_gray = 0x7f030050;
        public static int widget_day_list_item_gray = 0x7f030051;
        public static int widget_day_list_item_transparent = 0x7f030052;
        public static int widget_day_list_item_white = 0x7f030053;
        public static int widget_day_transparent = 0x7f030054;
        public static int widget_day_white = 0x7f030055;
        public static int widget_month_gray = 0x7f030056;
        public static int widget_month_row = 0x7f030057;
        public static int widget_month_row_header = 0x7f030058;
        public static int widget_month_row_header_transparent = 0x7f030059;
        public static int widget_month_row_transparent = 0x7f03005a;
        public static int widget_month_transparent = 0x7f03005b;
        public static int widget_month_white = 0x7f03005c;
        public static int widget_week_list_item_gray = 0x7f03005d;
        public static int widget_week_list_item_transparent = 0x7f03005e;
        public static int widget_week_list_item_white = 0x7f03005f;
        public static int widget_week_list_row_gray = 0x7f030060;
        public static int widget_week_list_row_transparent = 0x7f030061;
        public static int widget_week_list_row_white = 0x7f030062;
    }

    public static final class menu {
        public static int edit_actions = 0x7f0d0000;
        public static int edit_actions2 = 0x7f0d0001;
        public static int main_actions = 0x7f0d0002;
        public static int search_action = 0x7f0d0003;
    }

    public static final class string {
        public static int accept = 0x7f070002;
        public static int action_add = 0x7f07004a;
        public static int action_cancel = 0x7f07004c;
        public static int action_done = 0x7f07004e;
        public static int action_edit = 0x7f07004d;
        public static int action_export = 0x7f070053;
        public static int action_import = 0x7f070052;
        public static int action_new = 0x7f070051;
        public static int action_save = 0x7f07004b;
        public static int action_search = 0x7f07004f;
        public static int action_settings = 0x7f070050;
        public static int activity_export_include = 0x7f07008a;
        public static int activity_export_progress = 0x7f07008d;
        public static int activity_export_save_email = 0x7f07008c;
        public static int activity_export_save_sd = 0x7f07008b;
        public static int activity_export_toast_empty = 0x7f07008e;
        public static int activity_export_toast_export_ok = 0x7f07008f;
        public static int activity_import_filechooser_error_ics = 0x7f070083;
        public static int activity_import_files = 0x7f070082;
        public static int activity_import_progress = 0x7f070084;
        public static int activity_import_progress_files = 0x7f070085;
        public static int activity_import_toast_error_open_file = 0x7f070088;
        public static int activity_import_toast_error_parser = 0x7f070089;
        public static int activity_import_toast_nocalendar = 0x7f070087;
        public static int activity_import_toast_success = 0x7f070086;
        public static int alert_button_dismiss_all = 0x7f070114;
        public static int alert_button_snooze = 0x7f070116;
        public static int alert_button_snooze_all = 0x7f070113;
        public static int alert_title = 0x7f070115;
        public static int all_day = 0x7f070057;
        public static int app_actionbar_attendees = 0x7f070032;
        public static int app_actionbar_calendars = 0x7f070033;
        public static int app_actionbar_edit_event = 0x7f070031;
        public static int app_actionbar_name = 0x7f07002f;
        public static int app_actionbar_new_event = 0x7f070030;
        public static int app_actionbar_notifications = 0x7f070042;
        public static int app_actionbar_set_alarm = 0x7f07003e;
        public static int app_actionbar_set_calendar = 0x7f070037;
        public static int app_actionbar_set_edit = 0x7f07003b;
        public static int app_actionbar_set_export = 0x7f070038;
        public static int app_actionbar_set_google = 0x7f07003d;
        public static int app_actionbar_set_import = 0x7f070039;
        public static int app_actionbar_set_reminder = 0x7f07003f;
        public static int app_actionbar_set_repeat = 0x7f070036;
        public static int app_actionbar_set_shop = 0x7f07003c;
        public static int app_actionbar_set_view = 0x7f07003a;
        public static int app_actionbar_set_widget = 0x7f070040;
        public static int app_actionbar_set_widget_design = 0x7f070041;
        public static int app_actionbar_setings = 0x7f070035;
        public static int app_actionbar_shown_calendars = 0x7f070034;
        public static int app_name = 0x7f07002e;
        public static int attachment = 0x7f07012f;
        public static int attendee_address = 0x7f07007e;
        public static int attendee_delete = 0x7f070080;
        public static int attendee_email = 0x7f07007d;
        public static int attendee_name = 0x7f07007c;
        public static int attendee_tel = 0x7f07007f;
        public static int base64 = 0x7f070023;
        public static int button_delete = 0x7f07012b;
        public static int button_edit = 0x7f07012c;
        public static int calendar_color = 0x7f07005d;
        public static int calendar_name = 0x7f07005c;
        public static int common_android_wear_notification_needs_update_text = 0x7f070009;
        public static int common_android_wear_update_text = 0x7f070016;
        public static int common_android_wear_update_title = 0x7f070014;
        public static int common_google_play_services_enable_button = 0x7f070012;
        public static int common_google_play_services_enable_text = 0x7f070011;
        public static int common_google_play_services_enable_title = 0x7f070010;
        public static int common_google_play_services_error_notification_requested_by_msg = 0x7f07000b;
        public static int common_google_play_services_install_button = 0x7f07000f;
        public static int common_google_play_services_install_text_phone = 0x7f07000d;
        public static int common_google_play_services_install_text_tablet = 0x7f07000e;
        public static int common_google_play_services_install_title = 0x7f07000c;
        public static int common_google_play_services_invalid_account_text = 0x7f07001a;
        public static int common_google_play_services_invalid_account_title = 0x7f070019;
        public static int common_google_play_services_needs_enabling_title = 0x7f07000a;
        public static int common_google_play_services_network_error_text = 0x7f070018;
        public static int common_google_play_services_network_error_title = 0x7f070017;
        public static int common_google_play_services_notification_needs_installation_title = 0x7f070007;
        public static int common_google_play_services_notification_needs_update_title = 0x7f070008;
        public static int common_google_play_services_notification_ticker = 0x7f070006;
        public static int common_google_play_services_unknown_issue = 0x7f07001b;
        public static int common_google_play_services_unsupported_text = 0x7f07001d;
        public static int common_google_play_services_unsupported_title = 0x7f07001c;
        public static int common_google_play_services_update_button = 0x7f07001e;
        public static int common_google_play_services_update_text = 0x7f070015;
        public static int common_google_play_services_update_title = 0x7f070013;
        public static int common_open_on_phone = 0x7f070021;
        public static int common_signin_button_text = 0x7f07001f;
        public static int common_signin_button_text_long = 0x7f070020;
        public static int contact = 0x7f070130;
        public static int create_calendar_message = 0x7f070005;
        public static int create_calendar_title = 0x7f070004;
        public static int datepicker_confirm = 0x7f070092;
        public static int datepicker_date = 0x7f070091;
        public static int datepicker_time = 0x7f070090;
        public static int day = 0x7f0700a8;
        public static int decline = 0x7f070003;
        public static int dialog_google_sync_calendars = 0x7f07011c;
        public static int dialog_google_sync_fail = 0x7f07011e;
        public static int dialog_google_sync_fail_no_internet = 0x7f07011f;
        public static int dialog_google_sync_success = 0x7f07011d;
        public static int done = 0x7f07005a;
        public static int edit_activity_alert = 0x7f070065;
        public static int edit_activity_all_day = 0x7f070063;
        public static int edit_activity_attendee = 0x7f070066;
        public static int edit_activity_calendar = 0x7f07005f;
        public static int edit_activity_calendars = 0x7f070060;
        public static int edit_activity_delete = 0x7f07006c;
        public static int edit_activity_description = 0x7f070068;
        public static int edit_activity_ends = 0x7f070062;
        public static int edit_activity_hint_title = 0x7f07005e;
        public static int edit_activity_location = 0x7f070067;
        public static int edit_activity_new_reminder = 0x7f070064;
        public static int edit_activity_privacy = 0x7f070071;
        public static int edit_activity_reminder_endless = 0x7f07006e;
        public static int edit_activity_repeat = 0x7f070069;
        public static int edit_activity_repeat_activity = 0x7f07006f;
        public static int edit_activity_repeat_end = 0x7f07006b;
        public static int edit_activity_repeat_start = 0x7f07006a;
        public static int edit_activity_save = 0x7f07006d;
        public static int edit_activity_show_me_as = 0x7f070070;
        public static int edit_activity_start = 0x7f070061;
        public static int edit_error_no_fields = 0x7f070078;
        public static int edit_warning_delete_calendar = 0x7f070079;
        public static int edit_warning_delete_contact = 0x7f07007a;
        public static int edit_warning_delete_event = 0x7f07007b;
        public static int error_google_auth = 0x7f07011b;
        public static int error_no_filechooser = 0x7f07011a;
        public static int event_attendee_chooser = 0x7f070112;
        public static int event_type_0 = 0x7f07009a;
        public static int event_type_1 = 0x7f07009b;
        public static int event_type_2 = 0x7f07009c;
        public static int event_type_3 = 0x7f07009d;
        public static int event_type_4 = 0x7f07009e;
        public static int event_type_5 = 0x7f07009f;
        public static int filechooser_choose_file = 0x7f070123;
        public static int filechooser_empty_directory = 0x7f070121;
        public static int filechooser_error_exists = 0x7f070126;
        public static int filechooser_error_limit_size = 0x7f070125;
        public static int filechooser_error_not_audio = 0x7f070127;
        public static int filechooser_error_selecting_file = 0x7f070124;
        public static int filechooser_storage_removed = 0x7f070122;
        public static int filechooser_title = 0x7f070120;
        public static int going = 0x7f070131;
        public static int google_calendars = 0x7f070059;
        public static int hour = 0x7f0700a7;
        public static int insert_attachment = 0x7f070081;
        public static int local_calendars = 0x7f070058;
        public static int maybe = 0x7f070132;
        public static int minute = 0x7f0700a6;
        public static int no = 0x7f07012e;
        public static int popup_button_edit = 0x7f070056;
        public static int popup_button_new = 0x7f070055;
        public static int popup_button_paste = 0x7f070054;
        public static int privacy_activity_confidential = 0x7f070077;
        public static int privacy_activity_default = 0x7f070074;
        public static int privacy_activity_private = 0x7f070075;
        public static int privacy_activity_public = 0x7f070076;
        public static int purchase_item_all_items = 0x7f070024;
        public static int purchase_item_attendee = 0x7f07002b;
        public static int purchase_item_custom_option = 0x7f070029;
        public static int purchase_item_drug_and_drop = 0x7f070026;
        public static int purchase_item_fullscreen_custom_reminder = 0x7f07002a;
        public static int purchase_item_import_export = 0x7f07002c;
        public static int purchase_item_languages = 0x7f070025;
        public static int purchase_item_old_custom_option = 0x7f07002d;
        public static int purchase_item_reminders = 0x7f070028;
        public static int purchase_item_widgets = 0x7f070027;
        public static int reminder_type_0 = 0x7f0700a0;
        public static int reminder_type_1 = 0x7f0700a1;
        public static int reminder_type_2 = 0x7f0700a2;
        public static int reminder_type_custom_0 = 0x7f0700a3;
        public static int reminder_type_custom_1 = 0x7f0700a4;
        public static int reminder_type_custom_2 = 0x7f0700a5;
        public static int reminderpicker_confirm = 0x7f070095;
        public static int reminderpicker_custom = 0x7f070093;
        public static int reminderpicker_presets = 0x7f070094;
        public static int save = 0x7f07005b;
        public static int setting_alarm_opts = 0x7f0700b4;
        public static int setting_alarm_row0 = 0x7f0700d1;
        public static int setting_alarm_row1 = 0x7f0700d2;
        public static int setting_alarm_row2 = 0x7f0700d3;
        public static int setting_alarm_row3 = 0x7f0700d4;
        public static int setting_alarm_row3_0 = 0x7f0700d5;
        public static int setting_alarm_row3_1 = 0x7f0700d6;
        public static int setting_alarm_row4 = 0x7f0700d7;
        public static int setting_alarm_row4_0 = 0x7f0700d8;
        public static int setting_alarm_row4_1 = 0x7f0700d9;
        public static int setting_alarm_row4_2 = 0x7f0700da;
        public static int setting_alarm_sound_chooser = 0x7f0700ce;
        public static int setting_alarm_sound_default_name = 0x7f0700d0;
        public static int setting_alarm_sound_local_chooser = 0x7f0700cf;
        public static int setting_change_google_calendar = 0x7f0700ad;
        public static int setting_def_calendar = 0x7f0700af;
        public static int setting_duplicate_pnh = 0x7f07010c;
        public static int setting_edit_opts = 0x7f0700b6;
        public static int setting_edit_row0 = 0x7f0700db;
        public static int setting_edit_row0_0 = 0x7f0700dc;
        public static int setting_edit_row0_1 = 0x7f0700dd;
        public static int setting_edit_row0_2 = 0x7f0700de;
        public static int setting_edit_row0_3 = 0x7f0700df;
        public static int setting_edit_row0_4 = 0x7f0700e0;
        public static int setting_edit_row0_5 = 0x7f0700e1;
        public static int setting_edit_row0_6 = 0x7f0700e2;
        public static int setting_export_cal = 0x7f0700b2;
        public static int setting_gmail = 0x7f0700ae;
        public static int setting_gmail_login = 0x7f0700f2;
        public static int setting_gmail_new = 0x7f0700f3;
        public static int setting_gmail_success = 0x7f0700f7;
        public static int setting_gmail_toast_info = 0x7f0700f5;
        public static int setting_gmail_toast_no_internet = 0x7f0700f6;
        public static int setting_gmail_wrong_email = 0x7f0700f4;
        public static int setting_google_calendar = 0x7f0700ac;
        public static int setting_google_calendar_choose = 0x7f0700f1;
        public static int setting_google_calendar_logout = 0x7f0700f0;
        public static int setting_import_cal = 0x7f0700b1;
        public static int setting_lang = 0x7f0700aa;
        public static int setting_language = 0x7f07010e;
        public static int setting_language_dialog_reboot_text = 0x7f070111;
        public static int setting_language_dialog_reboot_title = 0x7f070110;
        public static int setting_language_title = 0x7f07010f;
        public static int setting_purchase_button_buy = 0x7f070106;
        public static int setting_purchase_button_buy_all = 0x7f070104;
        public static int setting_purchase_button_try = 0x7f070105;
        public static int setting_purchase_button_try_all = 0x7f070103;
        public static int setting_purchase_buy = 0x7f070102;
        public static int setting_purchase_period_expired = 0x7f07010b;
        public static int setting_purchase_period_left = 0x7f07010a;
        public static int setting_purchase_price = 0x7f070107;
        public static int setting_purchase_purchased = 0x7f070108;
        public static int setting_purchase_purchased_success = 0x7f070109;
        public static int setting_purchase_title = 0x7f070100;
        public static int setting_purchase_try = 0x7f070101;
        public static int setting_reminder_opts = 0x7f0700b7;
        public static int setting_reminder_row0 = 0x7f0700e3;
        public static int setting_reminder_row0_0 = 0x7f0700e4;
        public static int setting_reminder_row0_1 = 0x7f0700e5;
        public static int setting_reminder_row1 = 0x7f0700e6;
        public static int setting_reminder_row1_0 = 0x7f0700e7;
        public static int setting_reminder_row1_1 = 0x7f0700e8;
        public static int setting_reminder_row1_2 = 0x7f0700e9;
        public static int setting_reminder_row2 = 0x7f0700ea;
        public static int setting_reminder_row2_0 = 0x7f0700eb;
        public static int setting_reminder_row2_1 = 0x7f0700ec;
        public static int setting_reminder_row2_2 = 0x7f0700ed;
        public static int setting_reminder_row2_3 = 0x7f0700ee;
        public static int setting_reminder_row2_4 = 0x7f0700ef;
        public static int setting_shop = 0x7f0700b9;
        public static int setting_shown_calendar = 0x7f0700b0;
        public static int setting_support = 0x7f0700bb;
        public static int setting_sync = 0x7f0700ab;
        public static int setting_timezone = 0x7f0700b5;
        public static int setting_today_O_o = 0x7f0700a9;
        public static int setting_view_opts = 0x7f0700b3;
        public static int setting_view_row0 = 0x7f0700bc;
        public static int setting_view_row0_0 = 0x7f0700bd;
        public static int setting_view_row0_1 = 0x7f0700be;
        public static int setting_view_row0_2 = 0x7f0700bf;
        public static int setting_view_row1 = 0x7f0700c0;
        public static int setting_view_row1_0 = 0x7f0700c1;
        public static int setting_view_row1_1 = 0x7f0700c2;
        public static int setting_view_row1_2 = 0x7f0700c3;
        public static int setting_view_row1_3 = 0x7f0700c4;
        public static int setting_view_row1_4 = 0x7f070133;
        public static int setting_view_row1_5 = 0x7f070134;
        public static int setting_view_row2 = 0x7f0700c5;
        public static int setting_view_row2_0 = 0x7f0700c6;
        public static int setting_view_row2_1 = 0x7f0700c7;
        public static int setting_view_row2_2 = 0x7f0700c8;
        public static int setting_view_row2_3 = 0x7f0700c9;
        public static int setting_view_row3 = 0x7f0700ca;
        public static int setting_view_row3_0 = 0x7f0700cb;
        public static int setting_view_row3_1 = 0x7f0700cc;
        public static int setting_view_row3_2 = 0x7f0700cd;
        public static int setting_watsup = 0x7f0700ba;
        public static int setting_widget_design = 0x7f0700fc;
        public static int setting_widget_design_0 = 0x7f0700fd;
        public static int setting_widget_design_1 = 0x7f0700fe;
        public static int setting_widget_design_2 = 0x7f0700ff;
        public static int setting_widget_opts = 0x7f0700b8;
        public static int setting_widget_pnh = 0x7f07010d;
        public static int setting_widget_type = 0x7f0700f8;
        public static int setting_widget_type_0 = 0x7f0700f9;
        public static int setting_widget_type_1 = 0x7f0700fa;
        public static int setting_widget_type_2 = 0x7f0700fb;
        public static int show_me_as_activity_available = 0x7f070073;
        public static int show_me_as_activity_busy = 0x7f070072;
        public static int snooze_10_min = 0x7f070118;
        public static int snooze_15_min = 0x7f070119;
        public static int snooze_5_min = 0x7f070117;
        public static int store_picture_message = 0x7f070001;
        public static int store_picture_title = 0x7f070000;
        public static int support_email = 0x7f070129;
        public static int support_mail_not_found = 0x7f070128;
        public static int support_title = 0x7f07012a;
        public static int tab_day = 0x7f070047;
        public static int tab_list = 0x7f070046;
        public static int tab_month = 0x7f070049;
        public static int tab_week = 0x7f070048;
        public static int wallet_buy_button_place_holder = 0x7f070022;
        public static int week_activity_copy_event = 0x7f070096;
        public static int week_event_popup_begins = 0x7f070097;
        public static int week_event_popup_ends = 0x7f070098;
        public static int week_event_popup_place = 0x7f070099;
        public static int widget_day = 0x7f070045;
        public static int widget_month = 0x7f070043;
        public static int widget_week = 0x7f070044;
        public static int yes = 0x7f07012d;
    }

    public static final class style {
        public static int ActionBarStyle = 0x7f060007;
        public static int AnimationPopupCreate = 0x7f06000a;
        public static int AnimationPopupInfo = 0x7f060009;
        public static int AppBaseTheme = 0x7f060005;
        public static int AppTheme = 0x7f060006;
        public static int AppTheme_FullscreenAlert = 0x7f060008;
        public static int Buttons = 0x7f06000c;
        public static int CustomButton = 0x7f06001e;
        public static int CustomButton_BlueButton = 0x7f06001f;
        public static int CustomButton_GreenButton = 0x7f060020;
        public static int CustomButton_RedButton = 0x7f060021;
        public static int FieldText = 0x7f06000f;
        public static int PurchaseButton = 0x7f06001d;
        public static int PurchaseTextView = 0x7f06001a;
        public static int PurchaseTextView_Description = 0x7f06001c;
        public static int PurchaseTextView_Title = 0x7f06001b;
        public static int SeparateTextField = 0x7f06000d;
        public static int SeparateTextFieldText = 0x7f06000e;
        public static int SeparateTextFieldText_Subtext = 0x7f060010;
        public static int SettingsFieldSeparatingText = 0x7f060013;
        public static int SettingsTextField = 0x7f060011;
        public static int SettingsTextField_CheckboxField = 0x7f060012;
        public static int TabsTextview = 0x7f06000b;
        public static int Theme_IAPTheme = 0x7f060000;
        public static int WalletFragmentDefaultButtonTextAppearance = 0x7f060003;
        public static int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f060002;
        public static int WalletFragmentDefaultDetailsTextAppearance = 0x7f060001;
        public static int WalletFragmentDefaultStyle = 0x7f060004;
        public static int WidgetMonthItemLayout = 0x7f060014;
        public static int WidgetMonthItemLayout_Header = 0x7f060016;
        public static int WidgetMonthItemLayout_Transparent = 0x7f060018;
        public static int WidgetMonthItemLayout_Transparent_Header = 0x7f060019;
        public static int WidgetMonthItemText = 0x7f060015;
        public static int WidgetMonthItemText_Header = 0x7f060017;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a AdsAttrs.
         *
         * @see #AdsAttrs_adSize
         * @see #AdsAttrs_adSizes
         * @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
                0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#adSize}</code>
         * attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static int AdsAttrs_adSize = 0;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#adSizes}</code>
         * attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static int AdsAttrs_adSizes = 1;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#adUnitId}</code>
         * attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static int AdsAttrs_adUnitId = 2;
        /**
         * Attributes that can be used with a MapAttrs.
         *
         * @see #MapAttrs_cameraBearing
         * @see #MapAttrs_cameraTargetLat
         * @see #MapAttrs_cameraTargetLng
         * @see #MapAttrs_cameraTilt
         * @see #MapAttrs_cameraZoom
         * @see #MapAttrs_mapType
         * @see #MapAttrs_uiCompass
         * @see #MapAttrs_uiRotateGestures
         * @see #MapAttrs_uiScrollGestures
         * @see #MapAttrs_uiTiltGestures
         * @see #MapAttrs_uiZoomControls
         * @see #MapAttrs_uiZoomGestures
         * @see #MapAttrs_useViewLifecycle
         * @see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs = {
                0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
                0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
                0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
                0x7f01000f, 0x7f010010
        };
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#cameraBearing}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_cameraBearing = 1;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#cameraTargetLat}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_cameraTargetLat = 2;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#cameraTargetLng}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_cameraTargetLng = 3;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#cameraTilt}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_cameraTilt = 4;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#cameraZoom}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_cameraZoom = 5;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#mapType}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_mapType = 0;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiCompass}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiCompass = 6;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiRotateGestures}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiRotateGestures = 7;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiScrollGestures}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiScrollGestures = 8;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiTiltGestures}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiTiltGestures = 9;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiZoomControls}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiZoomControls = 10;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#uiZoomGestures}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_uiZoomGestures = 11;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#useViewLifecycle}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_useViewLifecycle = 12;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#zOrderOnTop}</code>
         * attribute's value can be found in the {@link #MapAttrs} array.
         */
        public static int MapAttrs_zOrderOnTop = 13;
        /**
         * Attributes that can be used with a WalletFragmentOptions.
         *
         * @see #WalletFragmentOptions_appTheme
         * @see #WalletFragmentOptions_environment
         * @see #WalletFragmentOptions_fragmentMode
         * @see #WalletFragmentOptions_fragmentStyle
         */
        public static final int[] WalletFragmentOptions = {
                0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
        };
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#appTheme}</code>
         * attribute's value can be found in the {@link #WalletFragmentOptions} array.
         */
        public static int WalletFragmentOptions_appTheme = 0;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#environment}</code>
         * attribute's value can be found in the {@link #WalletFragmentOptions} array.
         */
        public static int WalletFragmentOptions_environment = 1;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#fragmentMode}</code>
         * attribute's value can be found in the {@link #WalletFragmentOptions} array.
         */
        public static int WalletFragmentOptions_fragmentMode = 3;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#fragmentStyle}</code>
         * attribute's value can be found in the {@link #WalletFragmentOptions} array.
         */
        public static int WalletFragmentOptions_fragmentStyle = 2;
        /**
         * Attributes that can be used with a WalletFragmentStyle.
         *
         * @see #WalletFragmentStyle_buyButtonAppearance
         * @see #WalletFragmentStyle_buyButtonHeight
         * @see #WalletFragmentStyle_buyButtonText
         * @see #WalletFragmentStyle_buyButtonWidth
         * @see #WalletFragmentStyle_maskedWalletDetailsBackground
         * @see #WalletFragmentStyle_maskedWalletDetailsButtonBackground
         * @see #WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance
         * @see #WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance
         * @see #WalletFragmentStyle_maskedWalletDetailsLogoImageType
         * @see #WalletFragmentStyle_maskedWalletDetailsLogoTextColor
         * @see #WalletFragmentStyle_maskedWalletDetailsTextAppearance
         */
        public static final int[] WalletFragmentStyle = {
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
                0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
                0x7f01001d, 0x7f01001e, 0x7f01001f
        };
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#buyButtonAppearance}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_buyButtonAppearance = 3;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#buyButtonHeight}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_buyButtonHeight = 0;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#buyButtonText}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_buyButtonText = 2;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#buyButtonWidth}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_buyButtonWidth = 1;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsBackground}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsButtonBackground}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsButtonTextAppearance}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsHeaderTextAppearance}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsLogoImageType}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsLogoTextColor}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        /**
         * <p>This symbol is the offset where the
         * <code>{@link attr#maskedWalletDetailsTextAppearance}</code>
         * attribute's value can be found in the {@link #WalletFragmentStyle} array.
         */
        public static int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
    }

    public static final class xml {
        public static int mimetypes = 0x7f050000;
        public static int widget_day_provider_info = 0x7f050001;
        public static int widget_month_provider_info = 0x7f050002;
        public static int widget_week_provider_info = 0x7f050003;
    }
}
