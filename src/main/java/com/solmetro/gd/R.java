package com.solmetro.gd;

public final class R {

    public static final class color {
        public static final int gd_background_grey = 2131492910;
        public static final int gd_black = 2131492911;
        public static final int gd_button_green = 2131492912;
        public static final int gd_common_background_color = 2131492913;
        public static final int gd_dark_grey = 2131492914;
        public static final int gd_grey = 2131492915;
        public static final int gd_hint_edit_text_color = 2131492916;
        public static final int gd_light_grey = 2131492917;
        public static final int gd_light_red = 2131492918;
        public static final int gd_red = 2131492919;
        public static final int gd_splash_screen_red = 2131492920;
        public static final int gd_split_billing_alert_button_text_color = 2131492921;
        public static final int gd_split_billing_alert_content_text_color = 2131492922;
        public static final int gd_split_billing_tutorial_background_color = 2131492923;
        public static final int gd_transparent = 2131492924;
        public static final int gd_transparent_black = 2131492925;
        public static final int gd_white = 2131492926;
    }

    public static final class dimen {
        public static final int adv_all_controls_marginLeft = 2131230726;
        public static final int adv_all_controls_marginRight = 2131230727;
        public static final int adv_app_image_height = 2131230728;
        public static final int adv_app_image_marginBottom = 2131230729;
        public static final int adv_app_image_marginTop = 2131230730;
        public static final int adv_app_image_width = 2131230731;
        public static final int adv_app_setup_using_marginLeft = 2131230732;
        public static final int adv_learnmore_layout_marginBottom = 2131230733;
        public static final int adv_lv_header_marginBottom = 2131230734;
        public static final int adv_lv_header_marginTop = 2131230735;
        public static final int adv_setup_using_accesskey_marginTop = 2131230736;
        public static final int alv_InstrText_layout_marginTop = 2131230737;
        public static final int alv_logo_layout_marginLeft = 2131230738;
        public static final int alv_logo_layout_marginRight = 2131230739;
        public static final int alv_logo_layout_marginTop = 2131230740;
        public static final int easy_activation_elements_container_height = 2131230864;
        public static final int easy_activation_elements_text_size = 2131230865;
        public static final int easy_activation_login_container_top_margin = 2131230866;
        public static final int easy_activation_login_default_margin = 2131230867;
        public static final int easy_activation_login_elements_container_tablets = 2131230868;
        public static final int gd_button_font_size = 2131230875;
        public static final int gd_button_height = 2131230876;
        public static final int gd_button_width = 2131230877;
        public static final int gd_certificate_height = 2131230878;
        public static final int gd_certificate_width = 2131230879;
        public static final int gd_large_button_width = 2131230880;
        public static final int gd_welcome_logo_height = 2131230746;
        public static final int gd_welcome_logo_width = 2131230747;
    }

    public static final class style {
        public static final int GDButton = 2131296453;
        public static final int GDLargeButton = 2131296454;
        public static final int GDSplitBillingAlertButton = 2131296455;
        public static final int GDUIDefaultThemeButton = 2131296456;
        public static final int GDUIDefaultThemeEditText = 2131296457;
        public static final int GDUIDefaultThemeEditText2 = 2131296458;
        public static final int GDUIEditText = 2131296459;
        public static final int GDUIRedEditText = 2131296460;
        public static final int GDWaitingDialog = 2131296461;
    }

    public static final class raw {
        public static final int gd_lib_version = 2131099648;
        public static final int localizable_strings_da = 2131099649;
        public static final int localizable_strings_de = 2131099650;
        public static final int localizable_strings_en = 2131099651;
        public static final int localizable_strings_es = 2131099652;
        public static final int localizable_strings_fr = 2131099653;
        public static final int localizable_strings_it = 2131099654;
        public static final int localizable_strings_ja = 2131099655;
        public static final int localizable_strings_nl = 2131099656;
        public static final int localizable_strings_pt_br = 2131099657;
        public static final int localizable_strings_pt_pt = 2131099658;
        public static final int localizable_strings_sv = 2131099659;
    }

    public static final class layout {
        public static final int gd_activation_delegate_list = 2130903071;
        public static final int gd_activation_delegate_list_header = 2130903072;
        public static final int gd_activation_delegate_view = 2130903073;
        public static final int gd_activation_delegate_view_footer = 2130903074;
        public static final int gd_activation_delegate_view_header = 2130903075;
        public static final int gd_activation_login_view = 2130903076;
        public static final int gd_block_view = 2130903077;
        public static final int gd_bottom_line = 2130903078;
        public static final int gd_common_background = 2130903079;
        public static final int gd_common_header = 2130903080;
        public static final int gd_dialog_waiting_view = 2130903081;
        public static final int gd_disclaimer_view = 2130903082;
        public static final int gd_gtwear_activation_activity = 2130903083;
        public static final int gd_gtwear_activation_button_bar = 2130903084;
        public static final int gd_gtwear_activation_inprogress = 2130903085;
        public static final int gd_gtwear_activation_inprogress_post_validation = 2130903086;
        public static final int gd_gtwear_activation_user_validation = 2130903087;
        public static final int gd_gtwear_setup_notification_example = 2130903088;
        public static final int gd_gtwear_setup_stepitem = 2130903089;
        public static final int gd_gtwear_wearable_activation_base = 2130903090;
        public static final int gd_gtwear_wearable_complete = 2130903091;
        public static final int gd_gtwear_wearable_error = 2130903092;
        public static final int gd_gtwear_wearable_setup = 2130903093;
        public static final int gd_help_dialog = 2130903094;
        public static final int gd_learn_more_view = 2130903095;
        public static final int gd_login_submit_trailer = 2130903096;
        public static final int gd_login_view = 2130903097;
        public static final int gd_pkcs_password_view = 2130903098;
        public static final int gd_set_password_view = 2130903099;
        public static final int gd_split_billing_alert_dialog = 2130903100;
        public static final int gd_split_billing_tutorial_view = 2130903101;
        public static final int gd_welcome_view = 2130903102;
        public static final int gde_provision_progress_view = 2130903103;
        public static final int gde_provision_view = 2130903104;
    }

    public static final class id {
        public static final int COM_GOOD_GD_BIG_MARGIN = 2131624073;
        public static final int COM_GOOD_GD_BLOCK_VIEW_MESSAGE_VIEW = 2131624062;
        public static final int COM_GOOD_GD_BLOCK_VIEW_PROGRESSBAR = 2131624060;
        public static final int COM_GOOD_GD_BLOCK_VIEW_TITLE_VIEW = 2131624061;
        public static final int COM_GOOD_GD_BOTTOM_DIVIDER = 2131624146;
        public static final int COM_GOOD_GD_BOTTOM_GRADIENT = 2131624147;
        public static final int COM_GOOD_GD_BOTTOM_LINE = 2131624151;
        public static final int COM_GOOD_GD_CENTER_DIVIDER = 2131624145;
        public static final int COM_GOOD_GD_EPROV_ACCESS_BUTTON = 2131624111;
        public static final int COM_GOOD_GD_EPROV_EMAIL_FIELD = 2131624154;
        public static final int COM_GOOD_GD_EPROV_PIN_FIELD = 2131624156;
        public static final int COM_GOOD_GD_EPROV_SET_PWD_DLG_CONFIRM_PWD_EDIT = 2131624123;
        public static final int COM_GOOD_GD_EPROV_SET_PWD_DLG_NEW_PWD_EDIT = 2131624122;
        public static final int COM_GOOD_GD_EPROV_SET_PWD_DLG_OLD_PWD_EDIT = 2131624121;
        public static final int COM_GOOD_GD_GDE_PROVISION_VIEW_CANCEL_BUTTON = 2131624159;
        public static final int COM_GOOD_GD_HEADER = 2131624150;
        public static final int COM_GOOD_GD_LOGIN_VIEW_PASSWORD_FIELD = 2131624110;
        public static final int COM_GOOD_GD_PKCS_PASSSWORD_ACCESS_BUTTON = 2131624117;
        public static final int COM_GOOD_GD_PKCS_PASSSWORD_LATER_BUTTON = 2131624116;
        public static final int COM_GOOD_GD_PKCS_PASSSWORD_MESSAGE = 2131624114;
        public static final int COM_GOOD_GD_PKCS_PASSSWORD_VIEW_PASSWORD_FIELD = 2131624115;
        public static final int COM_GOOD_GD_PROGRESS_SCROLL_VIEW = 2131624148;
        public static final int COM_GOOD_GD_PROVISION_STEPS = 2131624149;
        public static final int COM_GOOD_GD_SMALL_MARGIN = 2131624072;
        public static final int COM_GOOD_GD_TEE_ACTIVE_GLYPH = 2131624108;
        public static final int COM_GOOD_GD_TEE_ACTIVE_ICON = 2131624107;
        public static final int COM_GOOD_GD_TEE_ACTIVE_TEXT = 2131624109;
        public static final int COM_GOOD_GD_TOP_DIVIDER = 2131624144;
        public static final int COM_GOOD_GD_TOP_GRADIENT = 2131624143;
        public static final int LLayoutOkCancelButtons = 2131624056;
        public static final int List = 2131624046;
        public static final int activationKeyLink = 2131624048;
        public static final int appLogo = 2131624042;
        public static final int app_name = 2131624044;
        public static final int app_title = 2131624043;
        public static final int bac_dim_layout = 2131624118;
        public static final int body = 2131624102;
        public static final int btnCancel = 2131624057;
        public static final int btnOk = 2131624058;
        public static final int clientAppLayout = 2131624050;
        public static final int editTextForPin1 = 2131624155;
        public static final int editTextForPin2 = 2131624157;
        public static final int editTextForPin3 = 2131624158;
        public static final int gd_accept_button = 2131624077;
        public static final int gd_app_logo = 2131624070;
        public static final int gd_application_name = 2131624142;
        public static final int gd_application_unlock_message = 2131624153;
        public static final int gd_application_unlock_title = 2131624152;
        public static final int gd_bottom_border = 2131624119;
        public static final int gd_bottom_line = 2131624066;
        public static final int gd_bottom_line_action_label = 2131624065;
        public static final int gd_bottom_margin = 2131624067;
        public static final int gd_center_view = 2131624120;
        public static final int gd_common_header = 2131624069;
        public static final int gd_covered = 2131624137;
        public static final int gd_dialog_view = 2131624129;
        public static final int gd_disclaimer_progress_bar = 2131624075;
        public static final int gd_disclaimer_web_view = 2131624076;
        public static final int gd_done_button = 2131624106;
        public static final int gd_easy_activation_help = 2131624049;
        public static final int gd_error_retry = 2131624099;
        public static final int gd_gtwear_activation_base = 2131624083;
        public static final int gd_gtwear_activation_button1 = 2131624080;
        public static final int gd_gtwear_activation_button2 = 2131624081;
        public static final int gd_gtwear_activation_button_bar = 2131624079;
        public static final int gd_gtwear_activation_in_progress_body = 2131624082;
        public static final int gd_gtwear_activation_progressBar = 2131624096;
        public static final int gd_gtwear_activation_setup_body = 2131624100;
        public static final int gd_gtwear_activation_title_text = 2131624097;
        public static final int gd_gtwear_button_correct = 2131624088;
        public static final int gd_gtwear_button_wrong = 2131624087;
        public static final int gd_gtwear_error_body = 2131624098;
        public static final int gd_gtwear_validation_body1 = 2131624084;
        public static final int gd_gtwear_validation_body2 = 2131624085;
        public static final int gd_gtwear_verification_code_textview = 2131624086;
        public static final int gd_indicator_p0 = 2131624139;
        public static final int gd_indicator_p1 = 2131624140;
        public static final int gd_learn_more_details = 2131624105;
        public static final int gd_learn_more_title = 2131624104;
        public static final int gd_mdm_activation_button = 2131624064;
        public static final int gd_not_covered = 2131624138;
        public static final int gd_pkcs_password_view = 2131624112;
        public static final int gd_sb_tutorial_done = 2131624136;
        public static final int gd_sb_tutorial_next = 2131624132;
        public static final int gd_sb_view_pager = 2131624130;
        public static final int gd_secure_logo = 2131624068;
        public static final int gd_simulation_label = 2131624071;
        public static final int gd_spinner = 2131624074;
        public static final int gd_split_billing_cancel_button = 2131624128;
        public static final int gd_split_billing_check_box = 2131624126;
        public static final int gd_split_billing_content_text = 2131624125;
        public static final int gd_split_billing_positive_button = 2131624127;
        public static final int gd_split_billing_title_text = 2131624124;
        public static final int gd_text_covered_explanation = 2131624134;
        public static final int gd_tutorial_end = 2131624135;
        public static final int gd_tutorial_start = 2131624131;
        public static final int gd_unlock_button = 2131624063;
        public static final int gd_welcome_banner = 2131624141;
        public static final int gd_welcome_logo = 2131624113;
        public static final int gdwear_setup_icon = 2131624093;
        public static final int gdwear_setup_list_item = 2131624094;
        public static final int gdwear_setup_notification_example = 2131624089;
        public static final int gdwear_setup_requested = 2131624092;
        public static final int gdwear_setup_requested_appname = 2131624091;
        public static final int gdwear_setup_requested_text_layout = 2131624090;
        public static final int gdwear_setup_step_text = 2131624095;
        public static final int gt_text_covered = 2131624133;
        public static final int gtwear_fragment_space = 2131624078;
        public static final int header = 2131624101;
        public static final int listViewEndLine = 2131624047;
        public static final int list_header_company_name = 2131624045;
        public static final int okButton = 2131624103;
        public static final int passwordEditor = 2131624055;
        public static final int provision_view = 2131624059;
        public static final int reqAppIcon = 2131624052;
        public static final int reqAppLayout = 2131624051;
        public static final int reqAppNameText = 2131624053;
        public static final int userInstructionText = 2131624054;
    }

    public static final class drawable {
        public static final int com_solmetro_gd_default_logo = 2130837566;
        public static final int gd_1_item = 2130837574;
        public static final int gd_2_item = 2130837575;
        public static final int gd_3_item = 2130837576;
        public static final int gd_4_item = 2130837577;
        public static final int gd_activation_start = 2130837578;
        public static final int gd_bottom_line_label_background = 2130837579;
        public static final int gd_certificate = 2130837580;
        public static final int gd_dot_indicator = 2130837581;
        public static final int gd_edit_text_color_background = 2130837582;
        public static final int gd_edit_text_gray_background = 2130837583;
        public static final int gd_edit_text_red_background = 2130837584;
        public static final int gd_gtwear_confirmation = 2130837585;
        public static final int gd_progress_bar = 2130837586;
        public static final int gd_progress_bar_horizontal = 2130837587;
        public static final int gd_progress_bar_horizontal_in_progress = 2130837588;
        public static final int gd_sb_tutorial_covered = 2130837589;
        public static final int gd_sb_tutorial_covered_magnifier = 2130837590;
        public static final int gd_sb_tutorial_not_covered = 2130837591;
        public static final int gd_ui_shape_edittext_general = 2130837592;
        public static final int good_logo = 2130837608;
        public static final int good_logo_lock = 2130837610;
        public static final int good_logo_phone = 2130837611;
        public static final int good_logo_tablet = 2130837612;
        public static final int progress_bar_inner = 2130837660;
        public static final int progress_bar_outer = 2130837661;
        public static final int secured_good_logo_phone = 2130837665;
        public static final int split_billing_black_icon = 2130837689;
        public static final int split_billing_notification = 2130837690;
    }

    public static final class bool {
        public static final int gd_sb_tutorial_portrait_only = 2131361795;
    }

    public static final class anim {
        public static final int fadein = 2130968590;
        public static final int fadeout = 2130968591;
    }
}
