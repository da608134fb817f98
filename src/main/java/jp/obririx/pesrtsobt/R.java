package jp.obririx.pesrtsobt;

public final class R {
	public static final class styleable {
		public static final int[] CoordinatorLayout = { 2130837519, 2130837527 };
		public static final int CoordinatorLayout_keylines = 0;
		public static final int CoordinatorLayout_statusBarBackground = 1;

		public static final int[] CoordinatorLayout_Layout = { 16842931, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525 };
		public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
		public static final int CoordinatorLayout_Layout_layout_anchor = 1;
		public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
		public static final int CoordinatorLayout_Layout_layout_behavior = 3;
		public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
		public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
		public static final int CoordinatorLayout_Layout_layout_keyline = 6;
		
		public static final int[] SignInButton = { 2130837504, 2130837506, 2130837526 };
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		
		public static final int[] LoadingImageView = { 2130837505, 2130837517, 2130837518 };
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		
    	public static final int[] FontFamily = { 2130837509, 2130837510, 2130837511, 2130837512, 2130837513, 2130837514 };
    	public static final int FontFamily_fontProviderAuthority = 0;
    	public static final int FontFamily_fontProviderCerts = 1;
    	public static final int FontFamily_fontProviderFetchStrategy = 2;
    	public static final int FontFamily_fontProviderFetchTimeout = 3;
    	public static final int FontFamily_fontProviderPackage = 4;
    	public static final int FontFamily_fontProviderQuery = 5;
    	
    	public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130837508, 2130837515, 2130837516 };
    	public static final int FontFamilyFont_android_font = 0;
    	public static final int FontFamilyFont_android_fontStyle = 2;
    	public static final int FontFamilyFont_android_fontWeight = 1;
    	public static final int FontFamilyFont_font = 3;
    	public static final int FontFamilyFont_fontStyle = 4;
    	public static final int FontFamilyFont_fontWeight = 5;
	};
	
	public static final class style{
		public static final int NotificationText = 2131492865;
		public static final int NotificationTextShadow = 2131492867;
		public static final int NotificationTitle = 2131492868;
		public static final int NotificationTextSecondary = 2131492866;
		public static final int Widget_Compat_NotificationActionContainer = 2131492882;
		public static final int Widget_Compat_NotificationActionText = 2131492883;
		public static final int TextAppearance_Compat_Notification_Time = 2131492875;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131492876;
		public static final int TextAppearance_Compat_Notification_Title = 2131492877;
		public static final int TextAppearance_Compat_Notification = 2131492869;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131492872;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131492878;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131492871;
		public static final int TextAppearance_Compat_Notification_Info = 2131492870;
		public static final int TextAppearance_Compat_Notification_Media = 2131492874;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492873;
		public static final int Widget_Support_CoordinatorLayout = 2131492884;
		public static final int ButtonBackground = 2131492864;
		public static final int Theme_PlayCore_Transparent = 2131492879;
		public static final int UE4BaseTheme = 2131492880;
		public static final int UE4SplashTheme = 2131492881;
	};
	
	public static final class string{
		public static final int common_google_play_services_install_text = 2131427337;
		public static final int common_google_play_services_install_title = 2131427338;
		public static final int common_google_play_services_unsupported_text = 2131427342;
		public static final int common_google_play_services_wear_update_text = 2131427347;
		public static final int common_google_play_services_update_button = 2131427343;
		public static final int state_fetching_url = 2131427375;
		public static final int common_google_play_services_enable_button = 2131427333;
		public static final int app_name = 2131427331;
		public static final int common_google_play_services_update_title = 2131427345;
		public static final int common_google_play_services_install_button = 2131427336;
		public static final int common_signin_button_text_long = 2131427350;
		public static final int PermissionString1 = 2131427328;
		public static final int PermissionString2 = 2131427329;
		public static final int fcm_fallback_notification_channel_label = 2131427352;
		public static final int common_signin_button_text = 2131427349;
		public static final int common_google_play_services_notification_ticker = 2131427340;
		public static final int common_google_play_services_enable_title = 2131427335;
		public static final int common_google_play_services_unknown_issue = 2131427341;
		public static final int common_google_play_services_update_text = 2131427344;
		public static final int common_open_on_phone = 2131427348;
		public static final int app_id = 2131427330;
		public static final int common_google_play_services_enable_text = 2131427334;
		public static final int common_google_play_services_notification_channel_name = 2131427339;
		public static final int com_crashlytics_android_build_id = 2131427332;
		public static final int common_google_play_services_updating_text = 2131427346;
		public static final int default_web_client_id = 2131427351;
		public static final int firebase_database_url = 2131427353;
		public static final int gamehelper_app_misconfigured = 2131427354;
		public static final int gamehelper_license_failed = 2131427355;
		public static final int gamehelper_sign_in_failed = 2131427356;
		public static final int gamehelper_unknown_error = 2131427357;
		public static final int gcm_defaultSenderId = 2131427358;
		public static final int google_api_key = 2131427359;
		public static final int google_app_id = 2131427360;
		public static final int google_crash_reporting_api_key = 2131427361;
		public static final int google_storage_bucket = 2131427362;
		public static final int kilobytes_per_second = 2131427363;
		public static final int notification_download_complete = 2131427364;
		public static final int notification_download_failed = 2131427365;
		public static final int project_id = 2131427366;
		public static final int state_completed = 2131427367;
		public static final int state_connecting = 2131427368;
		public static final int state_downloading = 2131427369;
		public static final int state_failed = 2131427370;
		public static final int state_failed_cancelled = 2131427371;
		public static final int state_failed_fetching_url = 2131427372;
		public static final int state_failed_sdcard_full = 2131427373;
		public static final int state_failed_unlicensed = 2131427374;
		public static final int state_idle = 2131427376;
		public static final int state_paused_by_request = 2131427377;
		public static final int state_paused_network_setup_failure = 2131427378;
		public static final int state_paused_network_unavailable = 2131427379;
		public static final int state_paused_roaming = 2131427380;
		public static final int state_paused_sdcard_unavailable = 2131427381;
		public static final int state_paused_wifi_disabled = 2131427382;
		public static final int state_paused_wifi_unavailable = 2131427383;
		public static final int state_unknown = 2131427384;
		public static final int status_bar_notification_info_overflow = 2131427385;
		public static final int text_button_cancel = 2131427386;
		public static final int text_button_cancel_verify = 2131427387;
		public static final int text_button_pause = 2131427388;
		public static final int text_button_resume = 2131427389;
		public static final int text_button_resume_cellular = 2131427390;
		public static final int text_button_wifi_settings = 2131427391;
		public static final int text_paused_cellular = 2131427392;
		public static final int text_paused_cellular_2 = 2131427393;
		public static final int text_validation_complete = 2131427394;
		public static final int text_validation_failed = 2131427395;
		public static final int text_verifying_download = 2131427396;
		public static final int time_remaining = 2131427397;
		public static final int time_remaining_notification = 2131427398;
	};
	
	public static final class dimen{
		public static final int notification_right_side_padding_top = 2131034126;
		public static final int notification_content_margin_start = 2131034120;
		public static final int notification_big_circle_margin = 2131034119;
		public static final int notification_action_text_size = 2131034118;
		public static final int compat_control_corner_material = 2131034116;
		public static final int compat_button_inset_vertical_material = 2131034113;
		public static final int notification_small_icon_size_as_large = 2131034128;
		public static final int notification_small_icon_background_padding = 2131034127;
		public static final int compat_button_inset_horizontal_material = 2131034112;
		public static final int notification_media_narrow_margin = 2131034124;
		public static final int compat_button_padding_vertical_material = 2131034115;
		public static final int notification_large_icon_width = 2131034122;
		public static final int notification_top_pad = 2131034130;
		public static final int notification_action_icon_size = 2131034117;
		public static final int notification_top_pad_large_text = 2131034131;
		public static final int notification_right_icon_size = 2131034125;
		public static final int notification_large_icon_height = 2131034121;
		public static final int notification_subtext_size = 2131034129;
		public static final int notification_main_column_padding_top = 2131034123;
		public static final int compat_button_padding_horizontal_material = 2131034114;
	};
	
	public static final class color{
		public static final int common_google_signin_btn_text_dark_disabled = 2130968578;
		public static final int common_google_signin_btn_text_dark = 2130968576;
		public static final int common_google_signin_btn_text_light_pressed = 2130968585;
		public static final int common_google_signin_btn_tint = 2130968586;
		public static final int common_google_signin_btn_text_dark_focused = 2130968579;
		public static final int secondary_text_default_material_dark = 2130968592;
		public static final int common_google_signin_btn_text_light_disabled = 2130968583;
		public static final int secondary_text_default_material_light = 2130968593;
		public static final int common_google_signin_btn_text_light_focused = 2130968584;
		public static final int notification_action_color_filter = 2130968587;
		public static final int notification_icon_bg_color = 2130968588;
		public static final int common_google_signin_btn_text_light = 2130968581;
		public static final int primary_text_default_material_dark = 2130968590;
		public static final int common_google_signin_btn_text_light_default = 2130968582;
		public static final int common_google_signin_btn_text_dark_pressed = 2130968580;
		public static final int notification_material_background_media_default_color = 2130968589;
		public static final int ripple_material_light = 2130968591;
		public static final int common_google_signin_btn_text_dark_default = 2130968577;
	};
	
	public static final class bool{
		public static final int abc_action_bar_embed_tabs = 2130903040;
	};
	
	public static final class anim{
		public static final int noaction = 2130771968;
	};

	public static final class integer {
		public static final int google_play_services_version = 2131230721;
		public static final int status_bar_notification_info_maxnum = 2131230722;
		public static final int cancel_button_image_alpha = 2131230720;
	};
	
	public static final class mipmap {
		public static final int ic_launcher_background = 2131361793;
		public static final int ic_launcher = 2131361792;
		public static final int ic_launcher_round = 2131361795;
		public static final int ic_launcher_foreground = 2131361794;
	};
	
	public static final class layout{
		public static final int notification_template_part_chronometer = 2131296271;
		public static final int status_bar_ongoing_event_progress_bar = 2131296273;
		public static final int notification_template_part_time = 2131296272;
		public static final int notification_template_media_custom = 2131296270;
		public static final int notification_template_icon_group = 2131296267;
		public static final int notification_template_lines_media = 2131296268;
		public static final int notification_template_big_media_custom = 2131296263;
		public static final int notification_action = 2131296258;
		public static final int notification_media_action = 2131296260;
		public static final int notification_media_cancel_action = 2131296261;
		public static final int notification_template_big_media_narrow_custom = 2131296265;
		public static final int notification_template_big_media_narrow = 2131296264;
		public static final int notification_action_tombstone = 2131296259;
		public static final int notification_template_big_media = 2131296262;
		public static final int notification_template_custom_big = 2131296266;
		public static final int main = 2131296257;
		public static final int downloader_progress = 2131296256;
		public static final int notification_template_media = 2131296269;
	};
	
	static public final class drawable {
		public static final int common_full_open_on_phone = 2131099648;
		public static final int common_google_signin_btn_icon_dark = 2131099649;
		public static final int common_google_signin_btn_icon_dark_focused = 2131099650;
		public static final int common_google_signin_btn_icon_dark_normal = 2131099651;
		public static final int common_google_signin_btn_icon_dark_normal_background = 2131099652;
		public static final int common_google_signin_btn_icon_disabled = 2131099653;
		public static final int common_google_signin_btn_icon_light = 2131099654;
		public static final int common_google_signin_btn_icon_light_focused = 2131099655;
		public static final int common_google_signin_btn_icon_light_normal = 2131099656;
		public static final int common_google_signin_btn_icon_light_normal_background = 2131099657;
		public static final int common_google_signin_btn_text_dark = 2131099658;
		public static final int common_google_signin_btn_text_dark_focused = 2131099659;
		public static final int common_google_signin_btn_text_dark_normal = 2131099660;
		public static final int common_google_signin_btn_text_dark_normal_background = 2131099661;
		public static final int common_google_signin_btn_text_disabled = 2131099662;
		public static final int common_google_signin_btn_text_light = 2131099663;
		public static final int common_google_signin_btn_text_light_focused = 2131099664;
		public static final int common_google_signin_btn_text_light_normal = 2131099665;
		public static final int common_google_signin_btn_text_light_normal_background = 2131099666;
		public static final int downloadimageh = 2131099667;
		public static final int googleg_disabled_color_18 = 2131099668;
		public static final int googleg_standard_color_18 = 2131099669;
		public static final int ic_launcher = 2131099670;
		public static final int ic_launcher_background = 2131099671;
		public static final int ic_launcher_foreground = 2131099672;
		public static final int ic_plusone_medium_off_client = 2131099673;
		public static final int ic_plusone_small_off_client = 2131099674;
		public static final int ic_plusone_standard_off_client = 2131099675;
		public static final int ic_plusone_tall_off_client = 2131099676;
		public static final int icon = 2131099677;
		public static final int notification_action_background = 2131099678;
		public static final int notification_bg = 2131099679;
		public static final int notification_bg_low = 2131099680;
		public static final int notification_bg_low_normal = 2131099681;
		public static final int notification_bg_low_pressed = 2131099682;
		public static final int notification_bg_normal = 2131099683;
		public static final int notification_bg_normal_pressed = 2131099684;
		public static final int notification_icon_background = 2131099685;
		public static final int notification_template_icon_bg = 2131099686;
		public static final int notification_template_icon_low_bg = 2131099687;
		public static final int notification_tile_bg = 2131099688;
		public static final int notify_icon = 2131099689;
		public static final int notify_panel_notification_icon_bg = 2131099690;
		public static final int splashscreen_landscape = 2131099691;
	};
	
	public static final class id{
		public static final int adjust_height = 2131165190;
		public static final int pauseButton = 2131165233;
		public static final int cancelButton = 2131165200;
		public static final int right_side = 2131165245;
		public static final int center_horizontal = 2131165203;
		public static final int none = 2131165227;
		public static final int notification_background = 2131165230;
		public static final int progressTimeRemaining = 2131165238;
		public static final int bottom = 2131165198;
		public static final int approveCellular = 2131165194;
		public static final int appIcon = 2131165193;
		public static final int right_icon = 2131165244;
		public static final int time = 2131165255;
		public static final int status_bar_latest_event_content = 2131165249;
		public static final int chronometer = 2131165205;
		public static final int adjust_width = 2131165191;
		public static final int info = 2131165220;
		public static final int auto = 2131165196;
		public static final int clip_horizontal = 2131165206;
		public static final int progress_bar = 2131165239;
		public static final int wifiSettingsButton = 2131165260;
		public static final int textPausedParagraph2 = 2131165254;
		public static final int icon = 2131165217;
		public static final int fill_horizontal = 2131165214;
		public static final int text2 = 2131165252;
		public static final int top = 2131165258;
		public static final int clip_vertical = 2131165207;
		public static final int fill_vertical = 2131165215;
		public static final int progressAverageSpeed = 2131165236;
		public static final int forever = 2131165216;
		public static final int light = 2131165223;
		public static final int notification_main_column = 2131165231;
		public static final int action_image = 2131165187;
		public static final int end_padder = 2131165212;
		public static final int tag_transition_group = 2131165250;
		public static final int notificationLayout = 2131165229;
		public static final int action_divider = 2131165186;
		public static final int line1 = 2131165224;
		public static final int progressAsPercentage = 2131165235;
		public static final int blocking = 2131165197;
		public static final int dark = 2131165208;
		public static final int progress_bar_frame = 2131165240;
		public static final int cancel_action = 2131165201;
		public static final int media_actions = 2131165226;
		public static final int normal = 2131165228;
		public static final int right = 2131165243;
		public static final int async = 2131165195;
		public static final int resumeOverCellular = 2131165242;
		public static final int end = 2131165211;
		public static final int icon_only = 2131165219;
		public static final int action_text = 2131165188;
		public static final int downloaderDashboard = 2131165210;
		public static final int line3 = 2131165225;
		public static final int italic = 2131165221;
		public static final int icon_group = 2131165218;
		public static final int buttonRow = 2131165199;
		public static final int action_container = 2131165185;
		public static final int start = 2131165247;
		public static final int fill = 2131165213;
		public static final int notification_main_column_container = 2131165232;
		public static final int description = 2131165209;
		public static final int left = 2131165222;
		public static final int textPausedParagraph1 = 2131165253;
		public static final int progressBar = 2131165237;
		public static final int statusText = 2131165248;
		public static final int text = 2131165251;
		public static final int standard = 2131165246;
		public static final int action0 = 2131165184;
		public static final int wide = 2131165259;
		public static final int title = 2131165257;
		public static final int center_vertical = 2131165204;
		public static final int time_remaining = 2131165256;
		public static final int center = 2131165202;
		public static final int progressAsFraction = 2131165234;
		public static final int actions = 2131165189;
		public static final int all = 2131165192;
		public static final int progress_text = 2131165241;
	};

	public static final class attr {
		public static final int fontProviderAuthority = 2130837509;
		public static final int fontProviderCerts = 2130837510;
		public static final int fontProviderFetchStrategy = 2130837511;
		public static final int fontProviderFetchTimeout = 2130837512;
		public static final int fontProviderPackage = 2130837513;
		public static final int fontProviderQuery = 2130837514;
		
		public static final int font = 2130837508;
		public static final int fontStyle = 2130837515;
		public static final int fontWeight = 2130837516;

		
		public static final int circleCrop = 2130837505;
		public static final int imageAspectRatio = 2130837517;
		public static final int imageAspectRatioAdjust = 2130837518;
		
		public static final int layout_anchor = 2130837520;
		public static final int layout_anchorGravity = 2130837521;
		public static final int layout_behavior = 2130837522;
		public static final int layout_dodgeInsetEdges = 2130837523;
		public static final int layout_insetEdge = 2130837524;
		public static final int layout_keyline = 2130837525;
		public static final int statusBarBackground = 2130837527;
		
		public static final int scopeUris = 2130837526;
		public static final int colorScheme = 2130837506;
		public static final int buttonSize = 2130837504;
		
		public static final int keylines = 2130837519;
		public static final int coordinatorLayoutStyle = 2130837507;
	};
};
