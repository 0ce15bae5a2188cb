package com.dradavex.firebase;

public final class R {

	public static final class attr {
		public static final int buttonSize = 2130772273;
		public static final int circleCrop = 2130772234;
		public static final int colorScheme = 2130772274;
    public static final int font=2130772227;

		public static final int fontProviderAuthority = 2130772220;
    public static final int fontProviderCerts=2130772223;
    public static final int fontProviderFetchStrategy=2130772224;
    public static final int fontProviderFetchTimeout=2130772225;
    public static final int fontProviderPackage=2130772221;
    public static final int fontProviderQuery=2130772222;
    public static final int fontStyle=2130772226;
    public static final int fontWeight=2130772228;
    public static final int imageAspectRatio=2130772233;
    public static final int imageAspectRatioAdjust=2130772232;
    public static final int scopeUris=2130772275;
	}
	public static final class bool {
    public static final int abc_action_bar_embed_tabs=2131361792;
	}
	public static final class color {
    public static final int common_google_signin_btn_text_dark=2131427456;
		public static final int common_google_signin_btn_text_dark_default=2131427329;
		public static final int common_google_signin_btn_text_dark_disabled=2131427330;
		public static final int common_google_signin_btn_text_dark_focused=2131427331;
		public static final int common_google_signin_btn_text_dark_pressed=2131427332;

		public static final int common_google_signin_btn_text_light=2131427457;
		public static final int common_google_signin_btn_text_light_default=2131427333;
		public static final int common_google_signin_btn_text_light_disabled=2131427334;
		public static final int common_google_signin_btn_text_light_focused=2131427335;
    public static final int common_google_signin_btn_text_light_pressed=2131427336;

		public static final int common_google_signin_btn_tint=2131427458;
    public static final int notification_action_color_filter=2131427328;
    public static final int notification_icon_bg_color=2131427411;
    public static final int notification_material_background_media_default_color=2131427412;
    public static final int primary_text_default_material_dark=2131427417;
    public static final int ripple_material_light=2131427423;
    public static final int secondary_text_default_material_dark=2131427424;
    public static final int secondary_text_default_material_light=2131427425;
	}

	public static final class dimen {
    public static final int compat_button_inset_horizontal_material=2131230818;
    public static final int compat_button_inset_vertical_material=2131230819;
    public static final int compat_button_padding_horizontal_material=2131230820;
    public static final int compat_button_padding_vertical_material=2131230821;
    public static final int compat_control_corner_material=2131230822;
    public static final int notification_action_icon_size=2131230841;
    public static final int notification_action_text_size=2131230842;
    public static final int notification_big_circle_margin=2131230843;
    public static final int notification_content_margin_start=2131230738;
    public static final int notification_large_icon_height=2131230844;
    public static final int notification_large_icon_width=2131230845;
    public static final int notification_main_column_padding_top=2131230739;
    public static final int notification_media_narrow_margin=2131230740;
    public static final int notification_right_icon_size=2131230846;
    public static final int notification_right_side_padding_top=2131230736;
    public static final int notification_small_icon_background_padding=2131230847;
    public static final int notification_small_icon_size_as_large=2131230848;
    public static final int notification_subtext_size=2131230849;
    public static final int notification_top_pad=2131230850;
    public static final int notification_top_pad_large_text=2131230851;
	}

	public static final class drawable {

    public static final int common_full_open_on_phone=2130837620;
    public static final int common_google_signin_btn_icon_dark=2130837621;
    public static final int common_google_signin_btn_icon_dark_focused=2130837622;
    public static final int common_google_signin_btn_icon_dark_normal=2130837623;
    public static final int common_google_signin_btn_icon_dark_normal_background=2130837624;
    public static final int common_google_signin_btn_icon_disabled=2130837625;
    public static final int common_google_signin_btn_icon_light=2130837626;
		public static final int common_google_signin_btn_icon_light_focused=2130837627;
		public static final int common_google_signin_btn_icon_light_normal=2130837628;
		public static final int common_google_signin_btn_icon_light_normal_background=2130837629;
    public static final int common_google_signin_btn_text_dark=2130837630;
    public static final int common_google_signin_btn_text_dark_focused=2130837631;

    public static final int common_google_signin_btn_text_dark_normal=2130837632;
		public static final int common_google_signin_btn_text_dark_normal_background=2130837633;
		public static final int common_google_signin_btn_text_disabled=2130837634;
    public static final int common_google_signin_btn_text_light=2130837635;
    public static final int common_google_signin_btn_text_light_focused=2130837636;
    public static final int common_google_signin_btn_text_light_normal=2130837637;
		public static final int common_google_signin_btn_text_light_normal_background=2130837638;
		public static final int googleg_disabled_color_18=2130837646;
    public static final int googleg_standard_color_18=2130837647;
    public static final int notification_action_background=2130837662;

		public static final int notification_bg=2130837663;
    public static final int notification_bg_low=2130837664;
    public static final int notification_bg_low_normal=2130837665;
    public static final int notification_bg_low_pressed=2130837666;
    public static final int notification_bg_normal=2130837667;
    public static final int notification_bg_normal_pressed=2130837668;
    public static final int notification_icon_background=2130837669;

    public static final int notification_template_icon_bg=2130837680;
    public static final int notification_template_icon_low_bg=2130837681;
  	public static final int notification_tile_bg=2130837670;
    public static final int notify_panel_notification_icon_bg=2130837671;
	}

	public static final class id {
    public static final int action0=2131493099;
    public static final int action_container=2131493096;
    public static final int action_divider=2131493103;
    public static final int action_image=2131493097;
    public static final int action_text=2131493098;
    public static final int actions=2131493112;

    public static final int adjust_height=2131492924;
    public static final int adjust_width=2131492925;
    public static final int async=2131492918;
    public static final int auto=2131492939;
    public static final int blocking=2131492919;
    public static final int cancel_action=2131493100;
    public static final int chronometer=2131493108;

    public static final int dark=2131492940;
    public static final int end_padder=2131493114;
    public static final int forever=2131492920;
    public static final int icon=2131492962;
		public static final int icon_group=2131493113;

		public static final int icon_only=2131492937;
		public static final int info=2131493109;
		public static final int italic=2131492921;
    public static final int light=2131492941;
    public static final int line1=2131492870;
    public static final int line3=2131492871;

    public static final int media_actions=2131493102;
    public static final int none=2131492899;
		public static final int normal=2131492902;

    public static final int notification_background=2131493111;
    public static final int notification_main_column=2131493105;
    public static final int notification_main_column_container=2131493104;
		public static final int right_icon=2131493110;

		public static final int right_side=2131493106;
		public static final int standard=2131492900;
		public static final int status_bar_latest_event_content=2131493101;
    public static final int text=2131492876;
    public static final int text2=2131492877;

    public static final int time=2131493107;
    public static final int title=2131492878;
    public static final int wide=2131492938;
	}

	public static final class integer {
		public static final int cancel_button_image_alpha=2131558402;
    public static final int google_play_services_version=2131558404;
    public static final int status_bar_notification_info_maxnum=2131558405;
	}

	public static final class layout {
		public static final int notification_action=2130968627;
    public static final int notification_action_tombstone=2130968628;
		public static final int notification_media_action=2130968629;
    public static final int notification_media_cancel_action=2130968630;
		public static final int notification_template_big_media=2130968631;
    public static final int notification_template_big_media_custom=2130968632;
    public static final int notification_template_big_media_narrow=2130968633;

    public static final int notification_template_big_media_narrow_custom=2130968634;
    public static final int notification_template_custom_big=2130968635;
    public static final int notification_template_icon_group=2130968636;
    public static final int notification_template_lines_media=2130968637;
    public static final int notification_template_media=2130968638;
    public static final int notification_template_media_custom=2130968639;

    public static final int notification_template_part_chronometer=2130968640;
    public static final int notification_template_part_time=2130968641;
	}
	public static final class string {
    public static final int common_google_play_services_enable_button=2131165224;
    public static final int common_google_play_services_enable_text=2131165225;
    public static final int common_google_play_services_enable_title=2131165226;
    public static final int common_google_play_services_install_button=2131165227;
    public static final int common_google_play_services_install_text=2131165228;
    public static final int common_google_play_services_install_title=2131165229;

		public static final int common_google_play_services_notification_channel_name=2131165230;
    public static final int common_google_play_services_notification_ticker=2131165231;
    public static final int common_google_play_services_unknown_issue=2131165232;
		public static final int common_google_play_services_unsupported_text=2131165233;
		public static final int common_google_play_services_update_button=2131165234;
    public static final int common_google_play_services_update_text=2131165235;
		public static final int common_google_play_services_update_title=2131165236;
    public static final int common_google_play_services_updating_text=2131165237;
    public static final int common_google_play_services_wear_update_text=2131165238;

		public static final int common_open_on_phone=2131165239;

		public static final int common_signin_button_text=2131165240;
		public static final int common_signin_button_text_long=2131165241;

		public static final int status_bar_notification_info_overflow=2131165244;
	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification=2131296388;
		public static final int TextAppearance_Compat_Notification_Info=2131296389;
		public static final int TextAppearance_Compat_Notification_Info_Media=2131296390;
		public static final int TextAppearance_Compat_Notification_Line2=2131296518;
		public static final int TextAppearance_Compat_Notification_Line2_Media=2131296519;
		public static final int TextAppearance_Compat_Notification_Media=2131296391;
		public static final int TextAppearance_Compat_Notification_Time=2131296392;
		public static final int TextAppearance_Compat_Notification_Time_Media=2131296393;
		public static final int TextAppearance_Compat_Notification_Title=2131296394;
		public static final int TextAppearance_Compat_Notification_Title_Media=2131296395;
		public static final int Widget_Compat_NotificationActionContainer=2131296396;
		public static final int Widget_Compat_NotificationActionText=2131296397;
	}
	public static final class styleable {

		public static final int[] FontFamily={2130772220, 2130772221, 2130772222, 2130772223, 2130772224, 2130772225};
		public static final int FontFamilyFont_font=4;
    public static final int FontFamilyFont_fontStyle=3;
    public static final int FontFamilyFont_fontWeight=5;
    public static final int FontFamily_fontProviderAuthority=0;
    public static final int FontFamily_fontProviderCerts=3;
    public static final int FontFamily_fontProviderFetchStrategy=4;
    public static final int FontFamily_fontProviderFetchTimeout=5;
    public static final int FontFamily_fontProviderPackage=1;
    public static final int FontFamily_fontProviderQuery=2;

		public static final int[] FontFamilyFont={16844082, 16844083, 16844095, 2130772226, 2130772227, 2130772228};

		public static final int[] LoadingImageView={2130772232, 2130772233, 2130772234};
    public static final int LoadingImageView_circleCrop=2;
    public static final int LoadingImageView_imageAspectRatio=1;
    public static final int LoadingImageView_imageAspectRatioAdjust=0;

    public static final int[] SignInButton={2130772273, 2130772274, 2130772275};
    public static final int SignInButton_buttonSize=0;
    public static final int SignInButton_colorScheme=1;
    public static final int SignInButton_scopeUris=2;

	}

}
