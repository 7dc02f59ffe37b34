package com.seldanix.databifrost;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static final int protocol_list_entries = 0x7f030001;

    public static final int protocol_list_entry_values = 0x7f030002;
  }

  public static final class attr {
    private attr() {}

    public static final int backgroundColor = 0x7f010056;

    public static final int progressColor = 0x7f0103ed;

    public static final int progressWidth = 0x7f0103ee;

    public static final int showCustomDivider = 0x7f01043a;
  }

  public static final class color {
    private color() {}

    public static final int black = 0x7f060021;

    public static final int black_translucent = 0x7f060022;

    public static final int blue_200 = 0x7f060023;

    public static final int blue_500 = 0x7f060024;

    public static final int blue_700 = 0x7f060025;

    public static final int bright_green = 0x7f06002c;

    public static final int button_text_color = 0x7f06002f;

    public static final int gray_66 = 0x7f06006b;

    public static final int gray_99 = 0x7f06006c;

    public static final int gray_aa = 0x7f06006d;

    public static final int gray_cc = 0x7f06006e;

    public static final int gray_dd = 0x7f06006f;

    public static final int gray_ee = 0x7f060070;

    public static final int gray_f4 = 0x7f060071;

    public static final int green_200 = 0x7f060072;

    public static final int green_500 = 0x7f060073;

    public static final int green_700 = 0x7f060074;

    public static final int ic_launcher_background = 0x7f060077;

    public static final int purple_200 = 0x7f060311;

    public static final int purple_500 = 0x7f060312;

    public static final int purple_700 = 0x7f060313;

    public static final int red_200 = 0x7f060314;

    public static final int red_500 = 0x7f060315;

    public static final int red_700 = 0x7f060316;

    public static final int teal_200 = 0x7f060323;

    public static final int teal_700 = 0x7f060324;

    public static final int white = 0x7f060327;

    public static final int white_translucent = 0x7f060328;
  }

  public static final class drawable {
    private drawable() {}

    public static final int arrow_down = 0x7f080078;

    public static final int arrow_down_thin = 0x7f080079;

    public static final int arrow_right = 0x7f08007a;

    public static final int arrow_up_thin = 0x7f08007b;

    public static final int bg_circle_white = 0x7f08007e;

    public static final int bg_radius_bottom_sheet = 0x7f08007f;

    public static final int bg_radius_gray = 0x7f080080;

    public static final int bg_radius_orange = 0x7f080081;

    public static final int bg_radius_white = 0x7f080082;

    public static final int bg_radius_white_with_gray_border = 0x7f080083;

    public static final int btn_circle_white = 0x7f080088;

    public static final int btn_clipboard = 0x7f080089;

    public static final int btn_filedrop = 0x7f08008a;

    public static final int btn_fileshare = 0x7f08008b;

    public static final int btn_filesync = 0x7f08008c;

    public static final int btn_radius_blue = 0x7f080091;

    public static final int btn_radius_border = 0x7f080092;

    public static final int btn_radius_green = 0x7f080093;

    public static final int btn_radius_red = 0x7f080094;

    public static final int btn_radius_white = 0x7f080095;

    public static final int checkbox_multiple_blank = 0x7f080096;

    public static final int checkbox_multiple_marked = 0x7f080097;

    public static final int checkbox_multiple_outline = 0x7f080098;

    public static final int checkbox_selector = 0x7f080099;

    public static final int circle_black_12 = 0x7f08009a;

    public static final int circle_close_24 = 0x7f08009b;

    public static final int circle_white_12 = 0x7f08009c;

    public static final int device_computer = 0x7f0800a2;

    public static final int device_phone_android = 0x7f0800a3;

    public static final int device_server = 0x7f0800a4;

    public static final int device_smartphone = 0x7f0800a5;

    public static final int device_tablet = 0x7f0800a6;

    public static final int device_tablet_android = 0x7f0800a7;

    public static final int device_unknown = 0x7f0800a8;

    public static final int divider_file_list = 0x7f0800a9;

    public static final int file_apk = 0x7f0800fb;

    public static final int file_audio = 0x7f0800fc;

    public static final int file_cad_box = 0x7f0800fd;

    public static final int file_document = 0x7f0800fe;

    public static final int file_excel_box = 0x7f0800ff;

    public static final int file_gif_box = 0x7f080100;

    public static final int file_image = 0x7f080101;

    public static final int file_jpg_box = 0x7f080102;

    public static final int file_normal = 0x7f080103;

    public static final int file_pdf_box = 0x7f080104;

    public static final int file_png_box = 0x7f080105;

    public static final int file_powerpoint_box = 0x7f080106;

    public static final int file_presentation_box = 0x7f080107;

    public static final int file_question = 0x7f080108;

    public static final int file_table_box = 0x7f080109;

    public static final int file_video = 0x7f08010a;

    public static final int file_word_box = 0x7f08010b;

    public static final int file_xml_box = 0x7f08010c;

    public static final int folder_camera = 0x7f08010d;

    public static final int folder_document = 0x7f08010e;

    public static final int folder_download = 0x7f08010f;

    public static final int folder_movie = 0x7f080110;

    public static final int folder_music = 0x7f080111;

    public static final int folder_network = 0x7f080112;

    public static final int folder_normal = 0x7f080113;

    public static final int folder_normal_blue200 = 0x7f080114;

    public static final int folder_open = 0x7f080115;

    public static final int folder_phone = 0x7f080116;

    public static final int folder_picture = 0x7f080117;

    public static final int folder_question = 0x7f080118;

    public static final int folder_tablet = 0x7f080119;

    public static final int ic_accounts = 0x7f08011a;

    public static final int ic_check_box = 0x7f080123;

    public static final int ic_check_box_blank = 0x7f080124;

    public static final int ic_clipboard = 0x7f080126;

    public static final int ic_clipboard_outline = 0x7f080127;

    public static final int ic_devices = 0x7f080129;

    public static final int ic_information = 0x7f08012a;

    public static final int ic_launcher_background = 0x7f08012c;

    public static final int ic_launcher_foreground = 0x7f08012d;

    public static final int ic_menu_apps = 0x7f080131;

    public static final int ic_menu_archive = 0x7f080132;

    public static final int ic_menu_delete = 0x7f080133;

    public static final int ic_menu_device = 0x7f080134;

    public static final int ic_menu_download = 0x7f080135;

    public static final int ic_menu_folder = 0x7f080136;

    public static final int ic_menu_info = 0x7f080137;

    public static final int ic_menu_info_disabled = 0x7f080138;

    public static final int ic_menu_preview = 0x7f080139;

    public static final int ic_menu_setting = 0x7f08013a;

    public static final int ic_menu_share = 0x7f08013b;

    public static final int ic_menu_speed = 0x7f08013c;

    public static final int ic_menu_sync = 0x7f08013d;

    public static final int ic_more_horiz = 0x7f08013e;

    public static final int ic_send = 0x7f080144;

    public static final int ic_toolbar_archive_black = 0x7f080145;

    public static final int ic_toolbar_archive_gray = 0x7f080146;

    public static final int ic_toolbar_archive_pressed = 0x7f080147;

    public static final int ic_toolbar_arrow_back = 0x7f080148;

    public static final int ic_toolbar_close = 0x7f080149;

    public static final int ic_toolbar_close_black = 0x7f08014a;

    public static final int ic_toolbar_close_pressed = 0x7f08014b;

    public static final int ic_toolbar_delete_black = 0x7f08014c;

    public static final int ic_toolbar_delete_gray = 0x7f08014d;

    public static final int ic_toolbar_delete_pressed = 0x7f08014e;

    public static final int ic_toolbar_download_black = 0x7f08014f;

    public static final int ic_toolbar_download_gray = 0x7f080150;

    public static final int ic_toolbar_download_light_gray = 0x7f080151;

    public static final int ic_toolbar_download_pressed = 0x7f080152;

    public static final int ic_toolbar_edit = 0x7f080153;

    public static final int ic_toolbar_edit_pressed = 0x7f080154;

    public static final int ic_toolbar_list = 0x7f080155;

    public static final int ic_toolbar_list_pressed = 0x7f080156;

    public static final int ic_toolbar_more_black = 0x7f080157;

    public static final int ic_toolbar_more_gray = 0x7f080158;

    public static final int ic_toolbar_more_light_gray = 0x7f080159;

    public static final int ic_toolbar_more_pressed = 0x7f08015a;

    public static final int ic_toolbar_search = 0x7f08015b;

    public static final int ic_toolbar_share_black = 0x7f08015c;

    public static final int ic_toolbar_share_gray = 0x7f08015d;

    public static final int ic_toolbar_share_light_gray = 0x7f08015e;

    public static final int ic_toolbar_share_pressed = 0x7f08015f;

    public static final int ic_toolbar_sort = 0x7f080160;

    public static final int ic_toolbar_video_pause = 0x7f080161;

    public static final int ic_toolbar_video_pause_pressed = 0x7f080162;

    public static final int ic_toolbar_video_play = 0x7f080163;

    public static final int ic_toolbar_video_play_pressed = 0x7f080164;

    public static final int ic_toolbar_view_grid = 0x7f080165;

    public static final int ic_toolbar_view_list = 0x7f080166;

    public static final int ic_video_play = 0x7f080167;

    public static final int ic_wifi_off = 0x7f080168;

    public static final int read_circle_12 = 0x7f0801b3;

    public static final int read_circle_16 = 0x7f0801b4;

    public static final int ripple_effect = 0x7f0801b5;

    public static final int ripple_mask = 0x7f0801b6;

    public static final int service_clipboardsync = 0x7f0801b7;

    public static final int service_filedrop = 0x7f0801b8;

    public static final int service_fileshare = 0x7f0801b9;

    public static final int service_filesync = 0x7f0801ba;

    public static final int service_unknown = 0x7f0801bb;

    public static final int status_authorized = 0x7f0801bc;

    public static final int status_disable = 0x7f0801bd;

    public static final int status_error = 0x7f0801be;

    public static final int status_initial = 0x7f0801bf;

    public static final int status_processing = 0x7f0801c0;

    public static final int status_ready = 0x7f0801c1;

    public static final int status_unknown = 0x7f0801c2;

    public static final int status_waiting = 0x7f0801c3;

    public static final int toolbar_archive_btn_selector = 0x7f0801c5;

    public static final int toolbar_close_btn_selector = 0x7f0801c6;

    public static final int toolbar_delete_btn_selector = 0x7f0801c7;

    public static final int toolbar_download_btn_selector_black = 0x7f0801c8;

    public static final int toolbar_download_btn_selector_light_gray = 0x7f0801c9;

    public static final int toolbar_edit_btn_selector = 0x7f0801ca;

    public static final int toolbar_list_btn_selector = 0x7f0801cb;

    public static final int toolbar_more_btn_selector_black = 0x7f0801cc;

    public static final int toolbar_more_btn_selector_light_gray = 0x7f0801cd;

    public static final int toolbar_share_btn_selector_black = 0x7f0801ce;

    public static final int toolbar_share_btn_selector_light_gray = 0x7f0801cf;

    public static final int toolbar_video_pause_btn_selector = 0x7f0801d0;

    public static final int toolbar_video_play_btn_selector = 0x7f0801d1;

    public static final int transparent_12 = 0x7f0801d4;

    public static final int transparent_24 = 0x7f0801d5;
  }

  public static final class id {
    private id() {}

    public static final int about_check_for_update = 0x7f0a000e;

    public static final int about_divider1 = 0x7f0a000f;

    public static final int about_divider2 = 0x7f0a0010;

    public static final int about_feedback = 0x7f0a0011;

    public static final int about_information = 0x7f0a0012;

    public static final int about_legal = 0x7f0a0013;

    public static final int about_official_website = 0x7f0a0014;

    public static final int about_progress = 0x7f0a0015;

    public static final int about_prompt = 0x7f0a0016;

    public static final int about_toolbar = 0x7f0a0017;

    public static final int action_button = 0x7f0a0045;

    public static final int activity_about_layout = 0x7f0a0051;

    public static final int activity_auth_management_layout = 0x7f0a0052;

    public static final int activity_clipboard_layout = 0x7f0a0054;

    public static final int activity_file_drop_layout = 0x7f0a0055;

    public static final int activity_file_explorer_layout = 0x7f0a0056;

    public static final int activity_file_preview_layout = 0x7f0a0057;

    public static final int activity_file_search_layout = 0x7f0a0058;

    public static final int activity_webview_layout = 0x7f0a0059;

    public static final int agree = 0x7f0a005b;

    public static final int archive_file = 0x7f0a0067;

    public static final int arrow = 0x7f0a0068;

    public static final int arrow_image_view = 0x7f0a0069;

    public static final int auth_management_divider = 0x7f0a006c;

    public static final int auth_management_empty_auth = 0x7f0a006d;

    public static final int auth_management_list_view = 0x7f0a006e;

    public static final int auth_management_node_id = 0x7f0a006f;

    public static final int auth_management_node_img_view = 0x7f0a0070;

    public static final int auth_management_node_info = 0x7f0a0071;

    public static final int auth_management_node_name_view = 0x7f0a0072;

    public static final int auth_management_node_status = 0x7f0a0073;

    public static final int auth_management_toolbar = 0x7f0a0074;

    public static final int beian_number = 0x7f0a007e;

    public static final int cancel_auth_image_button = 0x7f0a008a;

    public static final int clipboard_copy_button = 0x7f0a009c;

    public static final int clipboard_divider = 0x7f0a009d;

    public static final int clipboard_list_view = 0x7f0a009e;

    public static final int clipboard_sync_content_view = 0x7f0a009f;

    public static final int clipboard_sync_time_view = 0x7f0a00a0;

    public static final int clipboard_sync_view = 0x7f0a00a1;

    public static final int clipboard_toolbar = 0x7f0a00a2;

    public static final int close_button = 0x7f0a00a4;

    public static final int copyright = 0x7f0a00b0;

    public static final int decline = 0x7f0a00bb;

    public static final int delete_file = 0x7f0a00be;

    public static final int divider = 0x7f0a00ce;

    public static final int download_file = 0x7f0a00cf;

    public static final int empty_clipboard_view = 0x7f0a00e2;

    public static final int empty_node_view = 0x7f0a00e3;

    public static final int explorer_bottom_toolbar = 0x7f0a011e;

    public static final int explorer_delete_button = 0x7f0a011f;

    public static final int explorer_divider = 0x7f0a0120;

    public static final int explorer_empty_file_view = 0x7f0a0121;

    public static final int explorer_loading_dat_view = 0x7f0a0122;

    public static final int explorer_path_text_view = 0x7f0a0123;

    public static final int explorer_recycler_view = 0x7f0a0124;

    public static final int explorer_share_button = 0x7f0a0125;

    public static final int explorer_top_toolbar = 0x7f0a0126;

    public static final int file_download_progress_circle = 0x7f0a0128;

    public static final int file_download_progress_layout = 0x7f0a0129;

    public static final int file_download_progress_text = 0x7f0a012a;

    public static final int file_drop_button = 0x7f0a012b;

    public static final int file_drop_close_button = 0x7f0a012c;

    public static final int file_drop_divider_view = 0x7f0a012d;

    public static final int file_drop_empty_node_view = 0x7f0a012e;

    public static final int file_drop_frame_layout = 0x7f0a012f;

    public static final int file_drop_grid_view = 0x7f0a0130;

    public static final int file_drop_host_text_view = 0x7f0a0131;

    public static final int file_drop_placeholder = 0x7f0a0132;

    public static final int file_drop_progress_view = 0x7f0a0133;

    public static final int file_drop_scanning_node_view = 0x7f0a0134;

    public static final int file_drop_stat_text_view = 0x7f0a0135;

    public static final int file_drop_title_layout = 0x7f0a0136;

    public static final int file_drop_title_text_view = 0x7f0a0137;

    public static final int file_drop_view = 0x7f0a0138;

    public static final int file_drop_wifi_off_view = 0x7f0a0139;

    public static final int file_icon_image_view = 0x7f0a013a;

    public static final int file_icon_img_layout = 0x7f0a013b;

    public static final int file_icon_img_view = 0x7f0a013c;

    public static final int file_indicator_image_view = 0x7f0a013d;

    public static final int file_info_text_view = 0x7f0a013e;

    public static final int file_info_view = 0x7f0a013f;

    public static final int file_information = 0x7f0a0140;

    public static final int file_name_text_view = 0x7f0a0141;

    public static final int file_search_progress = 0x7f0a0142;

    public static final int file_search_prompt = 0x7f0a0143;

    public static final int file_search_recycler_view = 0x7f0a0144;

    public static final int file_search_search_view = 0x7f0a0145;

    public static final int file_search_toolbar = 0x7f0a0146;

    public static final int file_select_checkbox = 0x7f0a0147;

    public static final int file_share_view = 0x7f0a0148;

    public static final int file_size_text_view = 0x7f0a0149;

    public static final int file_sync_view = 0x7f0a014a;

    public static final int file_time_text_view = 0x7f0a014b;

    public static final int filedrop_divider = 0x7f0a014c;

    public static final int filedrop_recycler_view = 0x7f0a014d;

    public static final int filedrop_text_view = 0x7f0a014e;

    public static final int full_path_text_view = 0x7f0a0161;

    public static final int group_sort = 0x7f0a016a;

    public static final int host_image_view = 0x7f0a0175;

    public static final int host_text_view = 0x7f0a0176;

    public static final int icon = 0x7f0a0177;

    public static final int icon_image_view = 0x7f0a017a;

    public static final int id = 0x7f0a017b;

    public static final int image = 0x7f0a017f;

    public static final int info_text_view = 0x7f0a0184;

    public static final int instruction = 0x7f0a0185;

    public static final int ip_text_view = 0x7f0a0188;

    public static final int layout_view = 0x7f0a0190;

    public static final int local_label = 0x7f0a0199;

    public static final int local_list_view = 0x7f0a019a;

    public static final int main_activity_layout = 0x7f0a019e;

    public static final int main_container_view = 0x7f0a019f;

    public static final int main_nav_view = 0x7f0a01a0;

    public static final int main_toolbar = 0x7f0a01a1;

    public static final int message = 0x7f0a01bb;

    public static final int more_menu = 0x7f0a01c4;

    public static final int name = 0x7f0a01de;

    public static final int name_text_view = 0x7f0a01df;

    public static final int navigation_file = 0x7f0a01e8;

    public static final int navigation_home = 0x7f0a01ea;

    public static final int navigation_setting = 0x7f0a01eb;

    public static final int node_list_view = 0x7f0a01f1;

    public static final int node_setting = 0x7f0a01f2;

    public static final int open_in_other_apps = 0x7f0a01fd;

    public static final int photo_view = 0x7f0a021a;

    public static final int play_button = 0x7f0a021c;

    public static final int player_view = 0x7f0a021d;

    public static final int preview_action_edit = 0x7f0a0225;

    public static final int preview_bottom_toolbar = 0x7f0a0226;

    public static final int preview_close_button = 0x7f0a0227;

    public static final int preview_download_progress = 0x7f0a0228;

    public static final int preview_download_progress_circle = 0x7f0a0229;

    public static final int preview_download_progress_text = 0x7f0a022a;

    public static final int preview_files = 0x7f0a022b;

    public static final int preview_image_action = 0x7f0a022c;

    public static final int preview_list_button = 0x7f0a022d;

    public static final int preview_list_close_button = 0x7f0a022e;

    public static final int preview_list_recycler_view = 0x7f0a022f;

    public static final int preview_more_button = 0x7f0a0230;

    public static final int preview_share_button = 0x7f0a0231;

    public static final int preview_title_text_view = 0x7f0a0232;

    public static final int preview_top_toolbar = 0x7f0a0233;

    public static final int preview_video_control = 0x7f0a0234;

    public static final int preview_view_pager = 0x7f0a0235;

    public static final int privacy_policy = 0x7f0a0236;

    public static final int product_info = 0x7f0a0237;

    public static final int prompt_text_view = 0x7f0a023a;

    public static final int recycler_view = 0x7f0a023e;

    public static final int remote_label = 0x7f0a023f;

    public static final int remote_list_view = 0x7f0a0240;

    public static final int scanning_node_view = 0x7f0a024e;

    public static final int scm_info = 0x7f0a024f;

    public static final int search_file = 0x7f0a025b;

    public static final int search_view = 0x7f0a0260;

    public static final int select_cancel_all = 0x7f0a0264;

    public static final int service_action_button = 0x7f0a0268;

    public static final int service_action_prompt = 0x7f0a0269;

    public static final int service_icon_img = 0x7f0a026a;

    public static final int service_progress = 0x7f0a026b;

    public static final int service_stat_img = 0x7f0a026c;

    public static final int set_video_speed = 0x7f0a026d;

    public static final int share_file = 0x7f0a026e;

    public static final int sort_by_name = 0x7f0a027f;

    public static final int sort_by_size = 0x7f0a0280;

    public static final int sort_by_time = 0x7f0a0281;

    public static final int sort_by_type = 0x7f0a0282;

    public static final int speed_0_5 = 0x7f0a0286;

    public static final int speed_0_75 = 0x7f0a0287;

    public static final int speed_1_0 = 0x7f0a0288;

    public static final int speed_1_25 = 0x7f0a0289;

    public static final int speed_1_5 = 0x7f0a028a;

    public static final int speed_2_0 = 0x7f0a028b;

    public static final int stat_text_view = 0x7f0a029c;

    public static final int sync_stat_image_view = 0x7f0a02a6;

    public static final int terms_of_use = 0x7f0a02b5;

    public static final int title = 0x7f0a02c8;

    public static final int title_text_view = 0x7f0a02cb;

    public static final int toolbar = 0x7f0a02cd;

    public static final int uuid = 0x7f0a02e1;

    public static final int version = 0x7f0a02e2;

    public static final int video_play_button = 0x7f0a02e6;

    public static final int video_seekbar = 0x7f0a02e7;

    public static final int view = 0x7f0a02e8;

    public static final int waiting_prompt_text_view = 0x7f0a02f1;

    public static final int webview = 0x7f0a02f2;

    public static final int wifi_off_view = 0x7f0a02f5;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_about = 0x7f0d001c;

    public static final int activity_auth_management = 0x7f0d001d;

    public static final int activity_clipboard = 0x7f0d001e;

    public static final int activity_file_drop = 0x7f0d001f;

    public static final int activity_file_explorer = 0x7f0d0020;

    public static final int activity_file_preview = 0x7f0d0021;

    public static final int activity_file_search = 0x7f0d0022;

    public static final int activity_main = 0x7f0d0023;

    public static final int activity_webview = 0x7f0d0024;

    public static final int dialog_fragment_file_drop = 0x7f0d0035;

    public static final int dialog_fragment_menu = 0x7f0d0036;

    public static final int dialog_fragment_preview_list = 0x7f0d0037;

    public static final int dialog_privacy = 0x7f0d0038;

    public static final int dialog_with_image = 0x7f0d0039;

    public static final int fragment_file = 0x7f0d0045;

    public static final int fragment_home = 0x7f0d0046;

    public static final int fragment_preview_default = 0x7f0d0047;

    public static final int fragment_preview_image = 0x7f0d0048;

    public static final int fragment_preview_video = 0x7f0d0049;

    public static final int frame_empty_auth = 0x7f0d004a;

    public static final int frame_empty_clipboard = 0x7f0d004b;

    public static final int frame_empty_folder = 0x7f0d004c;

    public static final int frame_empty_node = 0x7f0d004d;

    public static final int frame_image_action = 0x7f0d004e;

    public static final int frame_no_file_drop_node = 0x7f0d004f;

    public static final int frame_video_control = 0x7f0d0050;

    public static final int frame_waiting_prompt = 0x7f0d0051;

    public static final int frame_wifi_off = 0x7f0d0052;

    public static final int item_auth_management = 0x7f0d0056;

    public static final int item_clipboard = 0x7f0d0057;

    public static final int item_file = 0x7f0d0058;

    public static final int item_file_grid = 0x7f0d0059;

    public static final int item_menu = 0x7f0d005a;

    public static final int item_node = 0x7f0d005b;

    public static final int item_node_filedrop = 0x7f0d005c;

    public static final int item_null = 0x7f0d005d;

    public static final int item_resource = 0x7f0d005e;

    public static final int item_service = 0x7f0d005f;

    public static final int setting_category = 0x7f0d00ac;

    public static final int setting_edittext = 0x7f0d00ad;

    public static final int setting_list = 0x7f0d00ae;

    public static final int setting_screen = 0x7f0d00af;

    public static final int setting_screen_no_divider = 0x7f0d00b0;

    public static final int setting_switch = 0x7f0d00b1;

    public static final int setting_title = 0x7f0d00b2;
  }

  public static final class menu {
    private menu() {}

    public static final int bottom_nav_menu = 0x7f0f0000;

    public static final int explorer_popup_menu = 0x7f0f0001;

    public static final int explorer_popup_menu_selection = 0x7f0f0002;

    public static final int explorer_toolbar_menu = 0x7f0f0003;

    public static final int explorer_toolbar_menu_selection = 0x7f0f0004;

    public static final int preview_menu_popup = 0x7f0f0005;

    public static final int video_speed_menu_popup = 0x7f0f0006;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f100000;

    public static final int ic_launcher_foreground = 0x7f100001;

    public static final int ic_launcher_gray = 0x7f100002;

    public static final int ic_launcher_round = 0x7f100003;
  }

  public static final class string {
    private string() {}

    public static final int about_title = 0x7f12001b;

    public static final int all_file_permission_request_for_photo_backup = 0x7f12001c;

    public static final int all_file_permission_request_message = 0x7f12001d;

    public static final int all_file_permission_request_message_main = 0x7f12001e;

    public static final int already_latest = 0x7f12001f;

    public static final int app_chooser_title = 0x7f120021;

    public static final int app_name = 0x7f120022;

    public static final int apply_action = 0x7f120024;

    public static final int archive_file_description = 0x7f120025;

    public static final int archive_file_prompt_message = 0x7f120026;

    public static final int archive_file_prompt_title = 0x7f120027;

    public static final int archive_files_prompt_message = 0x7f120028;

    public static final int auth_management_category = 0x7f120029;

    public static final int authorize_action = 0x7f12002a;

    public static final int auto_play_summary_on = 0x7f12002b;

    public static final int auto_play_title = 0x7f12002c;

    public static final int auto_preview_summary_on = 0x7f12002d;

    public static final int auto_preview_title = 0x7f12002e;

    public static final int backup_photo_prompt_message = 0x7f12002f;

    public static final int backup_photo_prompt_title = 0x7f120030;

    public static final int beian_number = 0x7f120031;

    public static final int button_copy = 0x7f120038;

    public static final int button_play = 0x7f120039;

    public static final int button_shutdown = 0x7f12003a;

    public static final int button_start = 0x7f12003b;

    public static final int button_wait = 0x7f12003c;

    public static final int by_name = 0x7f12003d;

    public static final int by_size = 0x7f12003e;

    public static final int by_time = 0x7f12003f;

    public static final int by_type = 0x7f120040;

    public static final int caldav = 0x7f120041;

    public static final int calendar_sync = 0x7f120042;

    public static final int calendar_sync_shutdown = 0x7f120043;

    public static final int calendar_sync_start = 0x7f120044;

    public static final int cancel = 0x7f12004c;

    public static final int cancel_action = 0x7f12004d;

    public static final int cancel_auth = 0x7f12004e;

    public static final int check_for_update = 0x7f120052;

    public static final int checking = 0x7f120053;

    public static final int clipboard_cache_size = 0x7f120055;

    public static final int clipboard_sync = 0x7f120056;

    public static final int clipboard_title = 0x7f120057;

    public static final int common_category = 0x7f120058;

    public static final int confirm = 0x7f120059;

    public static final int confirm_agree = 0x7f12005a;

    public static final int confirm_disagree = 0x7f12005b;

    public static final int confirm_disagree_and_exit = 0x7f12005c;

    public static final int confirm_message = 0x7f12005d;

    public static final int confirm_message_clipboard_sync = 0x7f12005e;

    public static final int confirm_message_file_drop = 0x7f12005f;

    public static final int confirm_message_file_share = 0x7f120060;

    public static final int confirm_message_file_sync = 0x7f120061;

    public static final int confirm_title = 0x7f120062;

    public static final int confirm_title_clipboard_sync = 0x7f120063;

    public static final int confirm_title_file_drop = 0x7f120064;

    public static final int confirm_title_file_share = 0x7f120065;

    public static final int confirm_title_file_sync = 0x7f120066;

    public static final int copyright = 0x7f120068;

    public static final int deauthorize_action = 0x7f120069;

    public static final int default_text = 0x7f12006a;

    public static final int default_text_data = 0x7f12006b;

    public static final int default_text_data_time = 0x7f12006c;

    public static final int default_text_ip = 0x7f12006d;

    public static final int default_text_node_name = 0x7f12006e;

    public static final int default_text_percent = 0x7f12006f;

    public static final int delete_archive_file_prompt = 0x7f120070;

    public static final int delete_file_prompt_message = 0x7f120071;

    public static final int delete_file_prompt_title = 0x7f120072;

    public static final int delete_files_prompt_message = 0x7f120073;

    public static final int delete_files_prompt_message_with_folder = 0x7f120074;

    public static final int delete_sync_file_prompt = 0x7f120075;

    public static final int denied = 0x7f120076;

    public static final int document_sync_prompt_message = 0x7f120078;

    public static final int document_sync_prompt_title = 0x7f120079;

    public static final int download_and_install = 0x7f12007a;

    public static final int download_dir = 0x7f12007b;

    public static final int download_file_prompt_message = 0x7f12007c;

    public static final int download_file_prompt_title = 0x7f12007d;

    public static final int download_files_prompt_message = 0x7f12007e;

    public static final int download_folder_not_supported = 0x7f12007f;

    public static final int download_url = 0x7f120080;

    public static final int downloading = 0x7f120081;

    public static final int empty_clipboard = 0x7f120082;

    public static final int empty_node = 0x7f120083;

    public static final int err_msg = 0x7f120084;

    public static final int ext_storage_dir = 0x7f1200bd;

    public static final int feedback = 0x7f1200c0;

    public static final int file_drop = 0x7f1200c1;

    public static final int file_drop_format = 0x7f1200c2;

    public static final int file_drop_format_dir = 0x7f1200c3;

    public static final int file_drop_format_with_dir = 0x7f1200c4;

    public static final int file_drop_no_files = 0x7f1200c5;

    public static final int file_preview_error = 0x7f1200c6;

    public static final int file_preview_prompt = 0x7f1200c7;

    public static final int file_preview_prompt_remote = 0x7f1200c8;

    public static final int file_share = 0x7f1200c9;

    public static final int file_share_prompt_message = 0x7f1200ca;

    public static final int file_share_prompt_title = 0x7f1200cb;

    public static final int file_sync = 0x7f1200cc;

    public static final int folder_item_name = 0x7f1200cd;

    public static final int foreground_service_notification_channel_description = 0x7f1200ce;

    public static final int foreground_service_notification_channel_name = 0x7f1200cf;

    public static final int ftp = 0x7f1200d0;

    public static final int ftp_summary = 0x7f1200d1;

    public static final int global_setting = 0x7f1200d2;

    public static final int go_update = 0x7f1200d3;

    public static final int grid_view = 0x7f1200d4;

    public static final int icon = 0x7f1200d6;

    public static final int id = 0x7f1200d8;

    public static final int internal_dir = 0x7f1200d9;

    public static final int ip_address = 0x7f1200da;

    public static final int last_check_for_update = 0x7f1200dc;

    public static final int lasted_version = 0x7f1200dd;

    public static final int link_label = 0x7f1200de;

    public static final int list_view = 0x7f1200df;

    public static final int loading_dat = 0x7f1200e0;

    public static final int local = 0x7f1200e1;

    public static final int login_account = 0x7f1200e2;

    public static final int login_password = 0x7f1200e3;

    public static final int match_action = 0x7f1200f4;

    public static final int menu_archive_file = 0x7f12010b;

    public static final int menu_cancel_all = 0x7f12010c;

    public static final int menu_close = 0x7f12010d;

    public static final int menu_delete_file = 0x7f12010e;

    public static final int menu_download_file = 0x7f12010f;

    public static final int menu_edit = 0x7f120110;

    public static final int menu_file_info = 0x7f120111;

    public static final int menu_more = 0x7f120112;

    public static final int menu_open_in_other_apps = 0x7f120113;

    public static final int menu_search = 0x7f120114;

    public static final int menu_select_all = 0x7f120115;

    public static final int menu_set_video_speed = 0x7f120116;

    public static final int menu_share = 0x7f120117;

    public static final int menu_share_file = 0x7f120118;

    public static final int menu_sort = 0x7f120119;

    public static final int menu_video_speed_0_5 = 0x7f12011a;

    public static final int menu_video_speed_0_75 = 0x7f12011b;

    public static final int menu_video_speed_1_0 = 0x7f12011c;

    public static final int menu_video_speed_1_25 = 0x7f12011d;

    public static final int menu_video_speed_1_5 = 0x7f12011e;

    public static final int menu_video_speed_2_0 = 0x7f12011f;

    public static final int menu_view = 0x7f120120;

    public static final int movies_dir = 0x7f120121;

    public static final int music_dir = 0x7f120160;

    public static final int my_desktop = 0x7f120161;

    public static final int my_documents = 0x7f120162;

    public static final int name = 0x7f120163;

    public static final int new_available = 0x7f120166;

    public static final int no_auth_info = 0x7f120167;

    public static final int no_wifi = 0x7f120168;

    public static final int off_line = 0x7f12016a;

    public static final int official_website = 0x7f12016b;

    public static final int on_line = 0x7f12016c;

    public static final int open_clipboard_failed = 0x7f12016d;

    public static final int open_in_other_apps = 0x7f12016e;

    public static final int path = 0x7f120170;

    public static final int permission_description = 0x7f120175;

    public static final int permission_flag = 0x7f120176;

    public static final int permission_request_title = 0x7f120177;

    public static final int permission_title = 0x7f120178;

    public static final int photo_album_dir = 0x7f120179;

    public static final int photo_backup_info = 0x7f12017a;

    public static final int pictures_dir = 0x7f12017b;

    public static final int preview_file_list = 0x7f12017d;

    public static final int preview_files = 0x7f12017e;

    public static final int privacy_dialog_instruction = 0x7f12017f;

    public static final int privacy_dialog_message = 0x7f120180;

    public static final int privacy_flag = 0x7f120181;

    public static final int privacy_policy = 0x7f120182;

    public static final int product_name = 0x7f120183;

    public static final int protocol_title = 0x7f120184;

    public static final int pwd_title = 0x7f120185;

    public static final int received_file_auto_preview = 0x7f120186;

    public static final int record_number = 0x7f120187;

    public static final int relative_sync_time = 0x7f120188;

    public static final int remote = 0x7f120189;

    public static final int scanning_node = 0x7f12018a;

    public static final int scm_info = 0x7f12018b;

    public static final int scm_register_failed = 0x7f12018c;

    public static final int scm_service_notification_channel_description = 0x7f12018d;

    public static final int scm_service_notification_channel_name = 0x7f12018e;

    public static final int search_prompt_processing = 0x7f120190;

    public static final int search_prompt_result = 0x7f120191;

    public static final int select_prompt = 0x7f120195;

    public static final int share_help = 0x7f120196;

    public static final int share_mode = 0x7f120197;

    public static final int share_mode_summary_on = 0x7f120198;

    public static final int share_mode_title = 0x7f120199;

    public static final int share_phone_summary_on = 0x7f12019a;

    public static final int share_phone_title = 0x7f12019b;

    public static final int share_protocol = 0x7f12019c;

    public static final int share_whole = 0x7f12019d;

    public static final int size = 0x7f1201a0;

    public static final int smb = 0x7f1201a1;

    public static final int smb_summary = 0x7f1201a2;

    public static final int switch_off = 0x7f1201a5;

    public static final int sync_help = 0x7f1201a6;

    public static final int terms_of_use = 0x7f1201a7;

    public static final int time = 0x7f1201a8;

    public static final int title_file = 0x7f1201a9;

    public static final int title_find = 0x7f1201aa;

    public static final int title_home = 0x7f1201ab;

    public static final int title_setting = 0x7f1201ac;

    public static final int title_sync = 0x7f1201ad;

    public static final int unknown = 0x7f1201ae;

    public static final int unmatch_action = 0x7f1201af;

    public static final int usr_title = 0x7f1201b0;

    public static final int uuid = 0x7f1201b1;

    public static final int version = 0x7f1201b4;

    public static final int version_info = 0x7f1201b5;

    public static final int video_autoplay = 0x7f1201b6;

    public static final int waiting = 0x7f1201b7;

    public static final int webdav = 0x7f1201b8;

    public static final int webdav_summary = 0x7f1201b9;

    public static final int wifi_off = 0x7f1201ba;

    public static final int write_clipboard = 0x7f1201bb;

    public static final int write_clipboard_msg = 0x7f1201bc;

    public static final int write_clipboard_summary_on = 0x7f1201bd;

    public static final int write_clipboard_title = 0x7f1201be;
  }

  public static final class style {
    private style() {}

    public static final int PlainTextButtonStyle = 0x7f130157;

    public static final int SearchViewStyle = 0x7f130196;

    public static final int Theme_MobileDrive = 0x7f1302b6;

    public static final int ToolbarSearchViewStyle = 0x7f130329;
  }

  public static final class styleable {
    private styleable() {}

    public static final int CircleProgressView_backgroundColor = 0;

    public static final int CircleProgressView_progressColor = 1;

    public static final int CircleProgressView_progressWidth = 2;

    public static final int CustomPreference_showCustomDivider = 0;

    public static final int[] CircleProgressView = new int[] {
      0x7f010056,
      0x7f0103ed,
      0x7f0103ee
    };

    public static final int[] CustomPreference = new int[] {
      0x7f01043a
    };
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f150000;

    public static final int data_extraction_rules = 0x7f150001;

    public static final int file_paths = 0x7f150002;

    public static final int preference_setting = 0x7f150003;
  }
}
