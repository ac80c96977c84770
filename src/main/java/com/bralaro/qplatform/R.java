package com.bralaro.qplatform;

public final class R {

    public static final class attr {
        public static final int QTextSize = 2130771987;
        public static final int SlideColor = 2130771985;
        public static final int StringToShow = 2130771982;
        public static final int TextColor = 2130771984;
        public static final int TextSize = 2130771983;
        public static final int clearButtonDrawble = 2130771990;
        public static final int contentId = 2130771971;
        public static final int edgeDraggable = 2130771972;
        public static final int enableClearButton = 2130771989;
        public static final int handleId = 2130771970;
        public static final int hintColor = 2130771988;
        public static final int hintText = 2130771986;
        public static final int imageSrc = 2130771980;
        public static final int indeterminateProgressStyle = 2130771979;
        public static final int lineSpacingExtra = 2130771978;
        public static final int scrim_color = 2130771973;
        public static final int shadow = 2130771969;
        public static final int speed = 2130771981;
        public static final int textColor = 2130771977;
        public static final int textSize = 2130771976;
        public static final int textwidth = 2130771974;
        public static final int type = 2130771968;
        public static final int typeface = 2130771975;
    }

    public static final class color {
        public static final int bkgd_darkgary = 2131296282;
        public static final int bkgd_lightgray = 2131296283;
        public static final int bkgd_login_landing = 2131296275;
        public static final int bkgd_orange = 2131296284;
        public static final int black = 2131296257;
        public static final int dialog_button_pressed_color = 2131296268;
        public static final int drawer_login_bkgd = 2131296274;
        public static final int drawer_scrim = 2131296272;
        public static final int drawer_shadow = 2131296273;
        public static final int drawer_text_button = 2131296288;
        public static final int enrol_label = 2131296280;
        public static final int enrol_text = 2131296281;
        public static final int gradient_slide_text_color = 2131296271;
        public static final int gradient_text_color = 2131296270;
        public static final int gray = 2131296262;
        public static final int green = 2131296266;
        public static final int grid_color_bg = 2131296265;
        public static final int grid_line = 2131296264;
        public static final int img_facial_border_color = 2131296269;
        public static final int login_cancel_button = 2131296289;
        public static final int login_edittext = 2131296277;
        public static final int login_edittext_hint = 2131296278;
        public static final int login_label = 2131296276;
        public static final int login_link = 2131296290;
        public static final int login_login_button = 2131296291;
        public static final int orange = 2131296263;
        public static final int red = 2131296267;
        public static final int register_edittext_hint = 2131296279;
        public static final int register_next_btn = 2131296292;
        public static final int registr_hint_color = 2131296287;
        public static final int sidebar_bar_normal_color = 2131296286;
        public static final int sidebar_bar_press_color = 2131296285;
        public static final int titlebackgroundcolor = 2131296259;
        public static final int titletextcolor = 2131296260;
        public static final int transparent = 2131296256;
        public static final int transparent_color = 2131296261;
        public static final int white = 2131296258;
    }

    public static final class dimen {
        public static final int action_button_min_width = 2131361792;
        public static final int activity_horizontal_margin = 2131361794;
        public static final int activity_horizontal_margin_tablet = 2131361796;
        public static final int activity_vertical_margin = 2131361795;
        public static final int activity_vertical_margin_tablet = 2131361797;
        public static final int drawer_row_empty_cell_padding = 2131361807;
        public static final int drawer_row_height = 2131361806;
        public static final int drawer_shadow_length = 2131361808;
        public static final int indeterminate_progress_size = 2131361793;
        public static final int login_button_height = 2131361800;
        public static final int login_button_height_tablet = 2131361802;
        public static final int login_button_width = 2131361799;
        public static final int login_button_width_tablet = 2131361801;
        public static final int navigation_drawer_width = 2131361798;
        public static final int qedit_button_margin_left = 2131361803;
        public static final int qedit_button_margin_right = 2131361804;
        public static final int qedit_button_side_length = 2131361805;
    }

    public static final class drawable {
        public static final int a_001 = 2130837504;
        public static final int access_denied_background = 2130837505;
        public static final int access_granted_background = 2130837506;
        public static final int action_search = 2130837507;
        public static final int anim_bralaro_fingerprint_fail001 = 2130837508;
        public static final int anim_bralaro_fingerprint_fail002 = 2130837509;
        public static final int anim_bralaro_fingerprint_fail003 = 2130837510;
        public static final int anim_bralaro_fingerprint_fail004 = 2130837511;
        public static final int anim_bralaro_fingerprint_fail005 = 2130837512;
        public static final int anim_bralaro_fingerprint_fail006 = 2130837513;
        public static final int anim_bralaro_fingerprint_success001 = 2130837514;
        public static final int anim_bralaro_fingerprint_success002 = 2130837515;
        public static final int anim_bralaro_fingerprint_success003 = 2130837516;
        public static final int anim_bralaro_fingerprint_success004 = 2130837517;
        public static final int anim_bralaro_fingerprint_success005 = 2130837518;
        public static final int anim_bralaro_fingerprint_success006 = 2130837519;
        public static final int anim_samsungfingerprint_fail001 = 2130837520;
        public static final int anim_samsungfingerprint_fail002 = 2130837521;
        public static final int anim_samsungfingerprint_fail003 = 2130837522;
        public static final int anim_samsungfingerprint_fail004 = 2130837523;
        public static final int anim_samsungfingerprint_fail005 = 2130837524;
        public static final int anim_samsungfingerprint_fail006 = 2130837525;
        public static final int anim_samsungfingerprint_fail007 = 2130837526;
        public static final int anim_samsungfingerprint_success001 = 2130837527;
        public static final int anim_samsungfingerprint_success002 = 2130837528;
        public static final int anim_samsungfingerprint_success003 = 2130837529;
        public static final int anim_samsungfingerprint_success004 = 2130837530;
        public static final int anim_samsungfingerprint_success005 = 2130837531;
        public static final int anim_samsungfingerprint_success006 = 2130837532;
        public static final int anim_samsungfingerprint_success007 = 2130837533;
        public static final int anim_samsungfingerprint_verifing001 = 2130837534;
        public static final int anim_samsungfingerprint_verifing002 = 2130837535;
        public static final int anim_samsungfingerprint_verifing003 = 2130837536;
        public static final int anim_samsungfingerprint_verifing004 = 2130837537;
        public static final int anim_samsungfingerprint_verifing005 = 2130837538;
        public static final int anim_samsungfingerprint_verifing006 = 2130837539;
        public static final int anim_samsungfingerprint_verifing007 = 2130837540;
        public static final int anim_samsungfingerprint_verifing008 = 2130837541;
        public static final int anim_samsungfingerprint_verifing009 = 2130837542;
        public static final int anim_samsungfingerprint_verifing010 = 2130837543;
        public static final int anim_samsungfingerprint_verifing011 = 2130837544;
        public static final int anim_samsungfingerprint_verifing012 = 2130837545;
        public static final int anim_samsungfingerprint_verifing013 = 2130837546;
        public static final int anim_samsungfingerprint_verifing014 = 2130837547;
        public static final int anim_samsungfingerprint_verifing015 = 2130837548;
        public static final int anim_verifing_bralaro_fingerprint001 = 2130837549;
        public static final int anim_verifing_bralaro_fingerprint002 = 2130837550;
        public static final int anim_verifing_bralaro_fingerprint003 = 2130837551;
        public static final int anim_verifing_bralaro_fingerprint004 = 2130837552;
        public static final int anim_verifing_bralaro_fingerprint005 = 2130837553;
        public static final int anim_verifing_bralaro_fingerprint006 = 2130837554;
        public static final int anim_verifing_bralaro_fingerprint007 = 2130837555;
        public static final int anim_verifing_bralaro_fingerprint008 = 2130837556;
        public static final int anim_verifing_bralaro_fingerprint009 = 2130837557;
        public static final int anim_verifing_bralaro_fingerprint010 = 2130837558;
        public static final int anim_verifing_bralaro_fingerprint011 = 2130837559;
        public static final int anim_verifing_bralaro_fingerprint012 = 2130837560;
        public static final int anim_verifing_bralaro_fingerprint013 = 2130837561;
        public static final int anim_verifing_bralaro_fingerprint014 = 2130837562;
        public static final int anim_verifing_bralaro_fingerprint015 = 2130837563;
        public static final int anim_verifing_bralaro_fingerprint016 = 2130837564;
        public static final int anim_verifing_bralaro_fingerprint017 = 2130837565;
        public static final int anim_verifing_bralaro_fingerprint018 = 2130837566;
        public static final int anim_verifing_bralaro_fingerprint019 = 2130837567;
        public static final int anim_verifing_bralaro_fingerprint020 = 2130837568;
        public static final int anim_verifing_bralaro_fingerprint021 = 2130837569;
        public static final int app_lock_nav_but = 2130837570;
        public static final int app_lock_nav_but_disabled = 2130837571;
        public static final int app_lock_nav_but_normal = 2130837572;
        public static final int app_lock_nav_but_pressed = 2130837573;
        public static final int app_lock_off_but = 2130837574;
        public static final int app_lock_off_but_disabled = 2130837575;
        public static final int app_lock_off_but_normal = 2130837576;
        public static final int app_lock_off_but_pressed = 2130837577;
        public static final int app_lock_off_icon = 2130837578;
        public static final int app_lock_on_but = 2130837579;
        public static final int app_lock_on_but_disabled = 2130837580;
        public static final int app_lock_on_but_normal = 2130837581;
        public static final int app_lock_on_but_pressed = 2130837582;
        public static final int app_lock_on_icon = 2130837583;
        public static final int app_lock_paging_2_normal = 2130837584;
        public static final int app_lock_paging_normal = 2130837585;
        public static final int app_lock_paging_pressed = 2130837586;
        public static final int app_lock_search_but = 2130837587;
        public static final int app_lock_search_but_disabled = 2130837588;
        public static final int app_lock_search_but_normal = 2130837589;
        public static final int app_lock_search_but_pressed = 2130837590;
        public static final int app_lock_set_up_on_but_normal = 2130837591;
        public static final int app_lock_set_up_on_but_pressed = 2130837592;
        public static final int app_switch_list = 2130837593;
        public static final int auth_arc = 2130837594;
        public static final int authentication_timeout = 2130837595;
        public static final int av_pause_over_video = 2130837596;
        public static final int av_play_over_video = 2130837597;
        public static final int bg_1 = 2130837598;
        public static final int bg_alpha1_black = 2130837599;
        public static final int bg_back_1 = 2130837600;
        public static final int bg_round_dark_transparent = 2130837601;
        public static final int bio_arraw = 2130837602;
        public static final int bio_back_but = 2130837603;
        public static final int bio_back_but_disabled = 2130837604;
        public static final int bio_back_but_normal = 2130837605;
        public static final int bio_back_but_pressed = 2130837606;
        public static final int bio_bg = 2130837607;
        public static final int bio_binding_icon = 2130837608;
        public static final int bio_cancel_but = 2130837609;
        public static final int bio_cancel_but_disabled = 2130837610;
        public static final int bio_cancel_but_normal = 2130837611;
        public static final int bio_cancel_but_pressed = 2130837612;
        public static final int bio_device_icon_disabled = 2130837613;
        public static final int bio_device_icon_icon = 2130837614;
        public static final int bio_device_icon_normal = 2130837615;
        public static final int bio_device_icon_pressed = 2130837616;
        public static final int bio_enroll_face_icon_1 = 2130837617;
        public static final int bio_enroll_face_icon_2 = 2130837618;
        public static final int bio_enroll_face_icon_3 = 2130837619;
        public static final int bio_enroll_face_icon_4 = 2130837620;
        public static final int bio_enroll_face_icon_5 = 2130837621;
        public static final int bio_enroll_face_icon_6 = 2130837622;
        public static final int bio_enroll_face_icon_7 = 2130837623;
        public static final int bio_enroll_face_icon_8 = 2130837624;
        public static final int bio_fingerprint_number = 2130837625;
        public static final int bio_fingerprint_number_normal = 2130837626;
        public static final int bio_fingerprint_number_ok = 2130837627;
        public static final int bio_near_icon = 2130837628;
        public static final int bio_page_number_no = 2130837629;
        public static final int bio_page_number_ok = 2130837630;
        public static final int bio_photo_bkgd_01 = 2130837631;
        public static final int bio_photo_bkgd_02 = 2130837632;
        public static final int bio_photo_bkgd_03 = 2130837633;
        public static final int bio_photo_bkgd_04 = 2130837634;
        public static final int bio_photo_bkgd_05 = 2130837635;
        public static final int bio_photo_bkgd_06 = 2130837636;
        public static final int bio_photo_bkgd_07 = 2130837637;
        public static final int bio_photo_bkgd_08 = 2130837638;
        public static final int bio_photo_bkgd_09 = 2130837639;
        public static final int bio_photo_but_01 = 2130837640;
        public static final int bio_photo_but_02 = 2130837641;
        public static final int bio_photo_but_03 = 2130837642;
        public static final int bio_photo_but_04 = 2130837643;
        public static final int bio_photo_but_05 = 2130837644;
        public static final int bio_photo_but_06 = 2130837645;
        public static final int bio_photo_but_07 = 2130837646;
        public static final int bio_photo_but_08 = 2130837647;
        public static final int bio_photo_but_09 = 2130837648;
        public static final int bio_photo_example = 2130837649;
        public static final int bio_search_but = 2130837650;
        public static final int bio_search_but_disabled = 2130837651;
        public static final int bio_search_but_normal = 2130837652;
        public static final int bio_search_but_pressed = 2130837653;
        public static final int bio_select_number = 2130837654;
        public static final int bio_select_number_normal = 2130837655;
        public static final int bio_select_number_pressed = 2130837656;
        public static final int bio_setup_but_disabled = 2130837657;
        public static final int bio_setup_but_icon = 2130837658;
        public static final int bio_setup_but_normal = 2130837659;
        public static final int bio_setup_but_pressed = 2130837660;
        public static final int bio_signalcircle = 2130837661;
        public static final int biopass_background_1 = 2130837662;
        public static final int biopass_background_2 = 2130837663;
        public static final int biopass_background_3 = 2130837664;
        public static final int bkgd_bio_enroll_face_front = 2130837665;
        public static final int bkgd_bio_enroll_face_left = 2130837666;
        public static final int bkgd_bio_enroll_face_right = 2130837667;
        public static final int bkgd_bio_enroll_faceguidance = 2130837668;
        public static final int bkgd_bio_enroll_fingerprint = 2130837669;
        public static final int bkgd_bio_enroll_iris = 2130837670;
        public static final int bkgd_bio_enroll_voice = 2130837671;
        public static final int bkgd_bio_enroll_voice_down = 2130837672;
        public static final int bkgd_bio_enroll_voice_top = 2130837673;
        public static final int bkgd_bio_enroll_voice_x1 = 2130837674;
        public static final int bkgd_bio_enroll_voice_x2_opaque_sheet = 2130837675;
        public static final int bkgd_bio_enroll_voice_x2_opaque_sheet_1 = 2130837676;
        public static final int bkgd_bio_enroll_voice_x2_opaque_sheet_2 = 2130837677;
        public static final int bkgd_bio_enroll_voice_x2_opaque_sheet_3 = 2130837678;
        public static final int bkgd_bio_verify_voice_x2_opaque_sheet = 2130837679;
        public static final int bkgd_login_face_front = 2130837680;
        public static final int bkgd_login_finger_function = 2130837681;
        public static final int bkgd_login_iris = 2130837682;
        public static final int bkgd_login_password = 2130837683;
        public static final int bkgd_login_voice = 2130837684;
        public static final int bkgd_reg_step1update = 2130837685;
        public static final int bkgd_reg_step234update = 2130837686;
        public static final int bkgd_splashscreen_man = 2130837687;
        public static final int bkgd_splashscreen_woman = 2130837688;
        public static final int ble_fingerprint = 2130837689;
        public static final int ble_green_fingerprint = 2130837690;
        public static final int border = 2130837691;
        public static final int border_1 = 2130837692;
        public static final int border_textview = 2130837693;
        public static final int btn_1 = 2130837694;
        public static final int btn_2 = 2130837695;
        public static final int btn_battery_1 = 2130837696;
        public static final int btn_dialog = 2130837697;
        public static final int btn_dialog_left = 2130837698;
        public static final int btn_dialog_left_pressed = 2130837699;
        public static final int btn_dialog_middle = 2130837700;
        public static final int btn_dialog_middle_pressed = 2130837701;
        public static final int btn_dialog_pressed = 2130837702;
        public static final int btn_dialog_right = 2130837703;
        public static final int btn_dialog_right_pressed = 2130837704;
        public static final int btn_enrol_progress = 2130837705;
        public static final int but_entrybox_clear = 2130837706;
        public static final int but_home_securelock_titlebar = 2130837707;
        public static final int but_home_securelock_titlebar_normal = 2130837708;
        public static final int but_home_securelock_titlebar_pressed = 2130837709;
        public static final int but_login_biopassflow = 2130837710;
        public static final int but_login_biopassflow_disabled = 2130837711;
        public static final int but_login_biopassflow_normal = 2130837712;
        public static final int but_login_biopassflow_pressed = 2130837713;
        public static final int but_login_email = 2130837714;
        public static final int but_login_email_normal = 2130837715;
        public static final int but_login_email_pressed = 2130837716;
        public static final int but_login_face_disabled = 2130837717;
        public static final int but_login_face_normal = 2130837718;
        public static final int but_login_face_pressed = 2130837719;
        public static final int but_login_facial = 2130837720;
        public static final int but_login_finger_disabled = 2130837721;
        public static final int but_login_finger_normal = 2130837722;
        public static final int but_login_finger_pressed = 2130837723;
        public static final int but_login_fingerprint = 2130837724;
        public static final int but_login_iris = 2130837725;
        public static final int but_login_iris_disabled = 2130837726;
        public static final int but_login_iris_normal = 2130837727;
        public static final int but_login_iris_pressed = 2130837728;
        public static final int but_login_mobile = 2130837729;
        public static final int but_login_mobile_normal = 2130837730;
        public static final int but_login_mobile_pressed = 2130837731;
        public static final int but_login_password = 2130837732;
        public static final int but_login_password_disabled = 2130837733;
        public static final int but_login_password_normal = 2130837734;
        public static final int but_login_password_pressed = 2130837735;
        public static final int but_login_samsung_finger_normal = 2130837736;
        public static final int but_login_voice = 2130837737;
        public static final int but_login_voice_disabled = 2130837738;
        public static final int but_login_voice_normal = 2130837739;
        public static final int but_login_voice_pressed = 2130837740;
        public static final int but_reg_cancel = 2130837741;
        public static final int but_reg_cancel_disabled = 2130837742;
        public static final int but_reg_cancel_normal = 2130837743;
        public static final int but_reg_cancel_pressed = 2130837744;
        public static final int but_reg_email_normal = 2130837745;
        public static final int but_reg_email_pressed = 2130837746;
        public static final int but_reg_entrybox_clear_normal = 2130837747;
        public static final int but_reg_entrybox_clear_pressed = 2130837748;
        public static final int but_reg_face_disabled = 2130837749;
        public static final int but_reg_face_normal = 2130837750;
        public static final int but_reg_face_pressed = 2130837751;
        public static final int but_reg_facial = 2130837752;
        public static final int but_reg_fingerprint = 2130837753;
        public static final int but_reg_fingerprint_disabled = 2130837754;
        public static final int but_reg_fingerprint_normal = 2130837755;
        public static final int but_reg_fingerprint_pressed = 2130837756;
        public static final int but_reg_hasreg_normal = 2130837757;
        public static final int but_reg_iris = 2130837758;
        public static final int but_reg_iris_disabled = 2130837759;
        public static final int but_reg_iris_normal = 2130837760;
        public static final int but_reg_iris_pressed = 2130837761;
        public static final int but_reg_mobile_normal = 2130837762;
        public static final int but_reg_mobile_pressed = 2130837763;
        public static final int but_reg_voice = 2130837764;
        public static final int but_reg_voice_disabled = 2130837765;
        public static final int but_reg_voice_normal = 2130837766;
        public static final int but_reg_voice_pressed = 2130837767;
        public static final int but_shar_titlebar_normal = 2130837768;
        public static final int but_shar_titlebar_pressed = 2130837769;
        public static final int button = 2130837770;
        public static final int button_login_cancel = 2130837771;
        public static final int button_login_cancel_normal = 2130837772;
        public static final int button_login_cancel_pressed = 2130837773;
        public static final int button_login_login = 2130837774;
        public static final int button_login_login_disabled = 2130837775;
        public static final int button_login_login_normal = 2130837776;
        public static final int button_login_login_pressed = 2130837777;
        public static final int button_press = 2130837778;
        public static final int button_reg_next_disabled = 2130837779;
        public static final int button_reg_next_normal = 2130837780;
        public static final int button_reg_next_pressed = 2130837781;
        public static final int button_share_common_pressecd = 2130837782;
        public static final int call_bottom_menu_background = 2130837783;
        public static final int checkbox_reg_i_agree = 2130837784;
        public static final int checkbox_reg_i_agree_checked = 2130837785;
        public static final int checkbox_reg_i_agree_normal = 2130837786;
        public static final int circle_btn = 2130837787;
        public static final int default_screen_lock_img = 2130837788;
        public static final int dialog_button_selector = 2130837789;
        public static final int dialog_left_button_selector = 2130837790;
        public static final int dialog_middle_button_selector = 2130837791;
        public static final int dialog_right_button_selector = 2130837792;
        public static final int divider = 2130837793;
        public static final int divider_horizontal_dark = 2130837794;
        public static final int drawer_login_bkgd = 2130837795;
        public static final int drawer_login_tab_handle = 2130837796;
        public static final int drawer_shadow = 2130837797;
        public static final int enrol_area_background = 2130837798;
        public static final int entrybox_login = 2130837799;
        public static final int entrybox_reg = 2130837800;
        public static final int entrybox_user_profile = 2130837801;
        public static final int example_hand = 2130837802;
        public static final int eye = 2130837803;
        public static final int facial_src = 2130837804;
        public static final int filebrowser_titlebar = 2130837805;
        public static final int fing_0 = 2130837806;
        public static final int fing_1 = 2130837807;
        public static final int fing_10 = 2130837808;
        public static final int fing_11 = 2130837809;
        public static final int fing_12 = 2130837810;
        public static final int fing_13 = 2130837811;
        public static final int fing_14 = 2130837812;
        public static final int fing_14_highlight = 2130837813;
        public static final int fing_2 = 2130837814;
        public static final int fing_3 = 2130837815;
        public static final int fing_4 = 2130837816;
        public static final int fing_5 = 2130837817;
        public static final int fing_6 = 2130837818;
        public static final int fing_7 = 2130837819;
        public static final int fing_8 = 2130837820;
        public static final int fing_9 = 2130837821;
        public static final int fing_final = 2130837822;
        public static final int finger_animation = 2130837823;
        public static final int finger_arrow = 2130837824;
        public static final int fingerprint = 2130837825;
        public static final int fingerprint_error_grid = 2130837826;
        public static final int fingerprint_src = 2130837827;
        public static final int fingerprint_success_grid = 2130837828;
        public static final int focused_page = 2130837829;
        public static final int frame_login_face = 2130837830;
        public static final int frame_login_iris = 2130837831;
        public static final int graphics_login_fingerprint = 2130837832;
        public static final int graphics_login_press = 2130837833;
        public static final int graphics_login_swipe = 2130837834;
        public static final int handle = 2130837835;
        public static final int head_100x100 = 2130837836;
        public static final int head_80x80 = 2130837837;
        public static final int home_applock = 2130837838;
        public static final int home_applock_disable = 2130837839;
        public static final int home_applock_enable = 2130837840;
        public static final int home_applock_pressed = 2130837841;
        public static final int home_facial = 2130837842;
        public static final int home_facial_disabled = 2130837843;
        public static final int home_facial_normal = 2130837844;
        public static final int home_facial_pressed = 2130837845;
        public static final int home_fingerprint = 2130837846;
        public static final int home_fingerprint_disabled = 2130837847;
        public static final int home_fingerprint_normal = 2130837848;
        public static final int home_fingerprint_pressed = 2130837849;
        public static final int home_logo = 2130837850;
        public static final int home_password = 2130837851;
        public static final int home_password_disabled = 2130837852;
        public static final int home_password_normal = 2130837853;
        public static final int home_password_pressed = 2130837854;
        public static final int home_photolock = 2130837855;
        public static final int home_photolock_disabled = 2130837856;
        public static final int home_photolock_normal = 2130837857;
        public static final int home_photolock_pressed = 2130837858;
        public static final int home_qchat = 2130837859;
        public static final int home_qchat_disable = 2130837860;
        public static final int home_qchat_normal = 2130837861;
        public static final int home_qchat_pressed = 2130837862;
        public static final int home_qshare = 2130837863;
        public static final int home_qshare_disable = 2130837864;
        public static final int home_qshare_enable = 2130837865;
        public static final int home_qshare_pressed = 2130837866;
        public static final int home_screenlock = 2130837867;
        public static final int home_screenlock_disable = 2130837868;
        public static final int home_screenlock_enable = 2130837869;
        public static final int home_screenlock_pressed = 2130837870;
        public static final int home_setting = 2130837871;
        public static final int home_setting_disable = 2130837872;
        public static final int home_setting_enable = 2130837873;
        public static final int home_setting_pressed = 2130837874;
        public static final int home_share_but_normal = 2130837875;
        public static final int home_share_but_pressed = 2130837876;
        public static final int home_voice = 2130837877;
        public static final int home_voice_disabled = 2130837878;
        public static final int home_voice_normal = 2130837879;
        public static final int home_voice_pressed = 2130837880;
        public static final int ic_action_refresh = 2130837881;
        public static final int ic_action_timer = 2130837882;
        public static final int ic_contact_picture_holo_light_empty = 2130837883;
        public static final int ic_drawer = 2130837884;
        public static final int ic_launcher = 2130837885;
        public static final int ic_launcher_qmanager_72 = 2130837886;
        public static final int icon_arrow_gray = 2130837887;
        public static final int icon_arrow_gray2 = 2130837888;
        public static final int icon_dongle = 2130837889;
        public static final int icon_home_1 = 2130837890;
        public static final int icon_home_12 = 2130837891;
        public static final int icon_home_13 = 2130837892;
        public static final int icon_home_14 = 2130837893;
        public static final int icon_home_15 = 2130837894;
        public static final int icon_home_17 = 2130837895;
        public static final int icon_home_18 = 2130837896;
        public static final int icon_home_2 = 2130837897;
        public static final int icon_home_3 = 2130837898;
        public static final int icon_home_4 = 2130837899;
        public static final int icon_home_5 = 2130837900;
        public static final int icon_home_6 = 2130837901;
        public static final int icon_home_7 = 2130837902;
        public static final int icon_home_8 = 2130837903;
        public static final int icon_home_9 = 2130837904;
        public static final int icon_home_app_lock = 2130837905;
        public static final int icon_home_re_loch_app = 2130837906;
        public static final int icon_homesetting_menu = 2130837907;
        public static final int icon_invite = 2130837908;
        public static final int icon_login_drawer_ad = 2130837909;
        public static final int icon_login_drawer_ad_backup = 2130837910;
        public static final int icon_login_drawer_ble = 2130837911;
        public static final int icon_login_drawer_face = 2130837912;
        public static final int icon_login_drawer_finger = 2130837913;
        public static final int icon_login_drawer_iris = 2130837914;
        public static final int icon_login_drawer_password = 2130837915;
        public static final int icon_login_drawer_samsung_finger = 2130837916;
        public static final int icon_login_drawer_samsung_finger_1 = 2130837917;
        public static final int icon_login_drawer_voice = 2130837918;
        public static final int icon_logo_1 = 2130837919;
        public static final int icon_payment = 2130837920;
        public static final int icon_reg_logo = 2130837921;
        public static final int icon_register_1 = 2130837922;
        public static final int icon_register_2 = 2130837923;
        public static final int icon_register_3 = 2130837924;
        public static final int icon_samsung_1 = 2130837925;
        public static final int icon_samsung_2 = 2130837926;
        public static final int icon_samsung_fingerprint = 2130837927;
        public static final int icon_settings_13 = 2130837928;
        public static final int icon_settings_14 = 2130837929;
        public static final int icon_settings_app_lock = 2130837930;
        public static final int icon_settings_automode = 2130837931;
        public static final int icon_settings_bind = 2130837932;
        public static final int icon_settings_call_hide = 2130837933;
        public static final int icon_settings_loginmode = 2130837934;
        public static final int icon_settings_manual = 2130837935;
        public static final int icon_settings_password = 2130837936;
        public static final int icon_settings_security = 2130837937;
        public static final int icon_settings_sound_effect = 2130837938;
        public static final int icon_settings_time = 2130837939;
        public static final int icon_settings_update = 2130837940;
        public static final int icon_step1_1 = 2130837941;
        public static final int icon_step1_2 = 2130837942;
        public static final int icon_step1_3 = 2130837943;
        public static final int icon_step1_4 = 2130837944;
        public static final int icon_step1_5 = 2130837945;
        public static final int icon_step1_6 = 2130837946;
        public static final int icon_step2_1 = 2130837947;
        public static final int icon_step2_2 = 2130837948;
        public static final int icon_step2_3 = 2130837949;
        public static final int icon_step2_4 = 2130837950;
        public static final int icon_step2_5 = 2130837951;
        public static final int icon_step2_6 = 2130837952;
        public static final int icon_step_arrow = 2130837953;
        public static final int lock = 2130837954;
        public static final int login_face_verification_no_x01 = 2130837955;
        public static final int login_face_verification_no_x02 = 2130837956;
        public static final int login_face_verification_no_x03 = 2130837957;
        public static final int login_face_verification_no_x04 = 2130837958;
        public static final int login_face_verification_no_x05 = 2130837959;
        public static final int login_face_verification_no_x06 = 2130837960;
        public static final int login_face_verification_no_x07 = 2130837961;
        public static final int login_face_verification_no_x08 = 2130837962;
        public static final int login_face_verification_no_x09 = 2130837963;
        public static final int login_face_verification_no_x10 = 2130837964;
        public static final int login_face_verification_no_x11 = 2130837965;
        public static final int login_face_verification_x01 = 2130837966;
        public static final int login_face_verification_x02 = 2130837967;
        public static final int login_face_verification_x03 = 2130837968;
        public static final int login_face_verification_x04 = 2130837969;
        public static final int login_face_verification_x05 = 2130837970;
        public static final int login_face_verification_x06 = 2130837971;
        public static final int login_face_verification_x07 = 2130837972;
        public static final int login_face_verification_x08 = 2130837973;
        public static final int login_face_verification_x09 = 2130837974;
        public static final int login_face_verification_x10 = 2130837975;
        public static final int login_face_verification_x11 = 2130837976;
        public static final int login_face_verification_x12 = 2130837977;
        public static final int login_face_verification_x13 = 2130837978;
        public static final int login_face_verification_x14 = 2130837979;
        public static final int login_face_verification_x15 = 2130837980;
        public static final int login_face_verification_x16 = 2130837981;
        public static final int login_face_verification_x17 = 2130837982;
        public static final int login_face_verification_x18 = 2130837983;
        public static final int login_face_verification_x19 = 2130837984;
        public static final int login_face_verification_x20 = 2130837985;
        public static final int login_face_verification_x21 = 2130837986;
        public static final int login_face_verification_x22 = 2130837987;
        public static final int login_face_verification_x23 = 2130837988;
        public static final int login_face_verification_x24 = 2130837989;
        public static final int login_face_verification_x25 = 2130837990;
        public static final int login_face_verification_x26 = 2130837991;
        public static final int login_face_verification_x27 = 2130837992;
        public static final int login_face_verification_x28 = 2130837993;
        public static final int login_face_verification_x29 = 2130837994;
        public static final int login_face_verification_x30 = 2130837995;
        public static final int login_face_verification_x31 = 2130837996;
        public static final int login_face_verification_x32 = 2130837997;
        public static final int login_face_verification_x33 = 2130837998;
        public static final int login_face_verification_x34 = 2130837999;
        public static final int login_face_verification_x35 = 2130838000;
        public static final int login_face_verification_x36 = 2130838001;
        public static final int login_face_verification_x37 = 2130838002;
        public static final int login_face_verification_x38 = 2130838003;
        public static final int login_face_verification_x39 = 2130838004;
        public static final int login_face_verification_x40 = 2130838005;
        public static final int login_face_verification_x41 = 2130838006;
        public static final int login_face_verification_x42 = 2130838007;
        public static final int login_face_verification_x43 = 2130838008;
        public static final int login_face_verification_x44 = 2130838009;
        public static final int login_face_verification_x45 = 2130838010;
        public static final int login_face_verification_x46 = 2130838011;
        public static final int login_face_verification_x47 = 2130838012;
        public static final int login_face_verification_x48 = 2130838013;
        public static final int login_face_verification_x49 = 2130838014;
        public static final int login_face_verification_x50 = 2130838015;
        public static final int login_face_verification_x51 = 2130838016;
        public static final int login_face_verification_x52 = 2130838017;
        public static final int login_face_verification_x53 = 2130838018;
        public static final int login_face_verification_x54 = 2130838019;
        public static final int login_face_verification_x55 = 2130838020;
        public static final int login_face_verification_yes_x01 = 2130838021;
        public static final int login_face_verification_yes_x02 = 2130838022;
        public static final int login_face_verification_yes_x03 = 2130838023;
        public static final int login_face_verification_yes_x04 = 2130838024;
        public static final int login_face_verification_yes_x05 = 2130838025;
        public static final int login_face_verification_yes_x06 = 2130838026;
        public static final int login_face_verification_yes_x07 = 2130838027;
        public static final int login_face_verification_yes_x08 = 2130838028;
        public static final int login_face_verification_yes_x09 = 2130838029;
        public static final int login_face_verification_yes_x10 = 2130838030;
        public static final int login_voice_no_x1 = 2130838031;
        public static final int login_voice_no_x2 = 2130838032;
        public static final int login_voice_no_x3 = 2130838033;
        public static final int login_voice_no_x4 = 2130838034;
        public static final int login_voice_no_x5 = 2130838035;
        public static final int login_voice_yes_x1 = 2130838036;
        public static final int login_voice_yes_x2 = 2130838037;
        public static final int login_voice_yes_x3 = 2130838038;
        public static final int login_voice_yes_x4 = 2130838039;
        public static final int login_voice_yes_x5 = 2130838040;
        public static final int mail_textview = 2130838041;
        public static final int mwc_anim0001 = 2130838042;
        public static final int mwc_anim0002 = 2130838043;
        public static final int mwc_anim0003 = 2130838044;
        public static final int mwc_anim0004 = 2130838045;
        public static final int mwc_anim0005 = 2130838046;
        public static final int mwc_anim0006 = 2130838047;
        public static final int mwc_anim0007 = 2130838048;
        public static final int mwc_anim0008 = 2130838049;
        public static final int mwc_anim0009 = 2130838050;
        public static final int mwc_anim0010 = 2130838051;
        public static final int mwc_anim0011 = 2130838052;
        public static final int mwc_anim0012 = 2130838053;
        public static final int mwc_anim0013 = 2130838054;
        public static final int mwc_anim0014 = 2130838055;
        public static final int mwc_anim0015 = 2130838056;
        public static final int mwc_anim0016 = 2130838057;
        public static final int numbutton_text_color = 2130838058;
        public static final int popup_screen_fingerprint_no = 2130838059;
        public static final int popup_screen_fingerprint_ok = 2130838060;
        public static final int popup_screen_fingerprint_x1 = 2130838061;
        public static final int popup_screen_fingerprint_x2 = 2130838062;
        public static final int popup_screen_fingerprint_x3 = 2130838063;
        public static final int popup_screen_fingerprint_x4 = 2130838064;
        public static final int popup_screen_fingerprint_x5 = 2130838065;
        public static final int popup_screen_reciprocal_bkgd = 2130838066;
        public static final int power_alarm_close = 2130838067;
        public static final int power_warning = 2130838068;
        public static final int progressbar = 2130838069;
        public static final int q_call = 2130838070;
        public static final int qbutton_facial_background_selector = 2130838071;
        public static final int qp_login_register_bkgd = 2130838072;
        public static final int qp_login_register_but_normal = 2130838073;
        public static final int qp_login_register_but_pressed = 2130838074;
        public static final int quick_launcher = 2130838075;
        public static final int qutton_background_selector = 2130838076;
        public static final int radar = 2130838077;
        public static final int re_loch_app_off_icon = 2130838078;
        public static final int re_loch_app_on_icon = 2130838079;
        public static final int reg_password_icon = 2130838080;
        public static final int region_icon = 2130838081;
        public static final int scanbar = 2130838082;
        public static final int screen_reciprocal_icon = 2130838083;
        public static final int selector_qp_register_or_login_btn = 2130838084;
        public static final int selector_reg_email = 2130838085;
        public static final int selector_reg_mobile = 2130838086;
        public static final int selector_reg_next_btn = 2130838087;
        public static final int setting2 = 2130838088;
        public static final int shadow_grad_left = 2130838089;
        public static final int share_annexbut_normal = 2130838090;
        public static final int share_annexbut_normal_2 = 2130838091;
        public static final int share_button_cancel_background = 2130838092;
        public static final int share_button_cancel_text_color = 2130838093;
        public static final int share_button_delete_attachement = 2130838094;
        public static final int share_button_ok_background = 2130838095;
        public static final int share_button_ok_text_color = 2130838096;
        public static final int share_contactbut_normal = 2130838097;
        public static final int share_contactbut_pressed = 2130838098;
        public static final int share_delete_but_normal = 2130838099;
        public static final int share_delete_but_pressed = 2130838100;
        public static final int share_file_selest_ic = 2130838101;
        public static final int share_file_selest_ic_fi = 2130838102;
        public static final int sidebar_bar_but = 2130838103;
        public static final int sidebar_reg_step1update = 2130838104;
        public static final int sidebar_reg_step2update = 2130838105;
        public static final int sidebar_reg_step3update = 2130838106;
        public static final int sidebar_reg_step4update = 2130838107;
        public static final int sidebar_reset_but_normal = 2130838108;
        public static final int sidebar_reset_but_pressed = 2130838109;
        public static final int sidebar_resetbut = 2130838110;
        public static final int sidebar_resetbut_normal = 2130838111;
        public static final int sidebar_resetbut_pressed = 2130838112;
        public static final int sidebar_settings_but = 2130838113;
        public static final int sidebar_settings_but_normal = 2130838114;
        public static final int sidebar_settings_but_pressed = 2130838115;
        public static final int sidebar_share_but = 2130838116;
        public static final int sidebar_share_but_normal = 2130838117;
        public static final int sidebar_share_but_pressed = 2130838118;
        public static final int slide_background = 2130838119;
        public static final int slide_icon = 2130838120;
        public static final int switch_off = 2130838121;
        public static final int switch_on = 2130838122;
        public static final int txt_bg = 2130838123;
        public static final int ui_auto_type_1 = 2130838124;
        public static final int ui_field_1 = 2130838125;
        public static final int ui_field_2 = 2130838126;
        public static final int ui_field_4 = 2130838127;
        public static final int ui_titlebar_1 = 2130838128;
        public static final int ui_window_1 = 2130838129;
        public static final int unfocused_page = 2130838130;
        public static final int white_fingerprint = 2130838131;
    }

    public static final class id {
        public static final int AppIcon = 2131623946;
        public static final int AppName = 2131623948;
        public static final int IconArea = 2131623945;
        public static final int LockIcon = 2131623947;
        public static final int TextView01 = 2131623965;
        public static final int appImageButton = 2131623951;
        public static final int appNameTextView = 2131623953;
        public static final int bottom = 2131623936;
        public static final int custom_dialog_layout = 2131623960;
        public static final int default_dialog_layout = 2131623958;
        public static final int default_dialog_title = 2131623955;
        public static final int description = 2131623950;
        public static final int detialTextView = 2131623970;
        public static final int dialog_button_cancel = 2131623963;
        public static final int dialog_button_extra = 2131623964;
        public static final int dialog_button_neutral = 2131623962;
        public static final int dialog_button_ok = 2131623961;
        public static final int displayNameTextView = 2131623969;
        public static final int enrol_checkBox = 2131623966;
        public static final int grid_layout = 2131623944;
        public static final int icon = 2131623949;
        public static final int icon_title = 2131623956;
        public static final int item_image = 2131623968;
        public static final int item_main = 2131623967;
        public static final int left = 2131623937;
        public static final int lockIcon = 2131623952;
        public static final int menu_sync = 2131623974;
        public static final int menu_timer = 2131623973;
        public static final int monospace = 2131623940;
        public static final int normal = 2131623941;
        public static final int progressBar1 = 2131623972;
        public static final int right = 2131623938;
        public static final int sans = 2131623942;
        public static final int serif = 2131623943;
        public static final int textLayout = 2131623954;
        public static final int textView1 = 2131623971;
        public static final int text_msg = 2131623959;
        public static final int text_title = 2131623957;
        public static final int top = 2131623939;
    }

    public static final class integer {
        public static final int card_flip_time_full = 2131165185;
        public static final int card_flip_time_half = 2131165186;
        public static final int drawer_min_fling_velocity = 2131165184;
    }

    public static final class layout {
        public static final int adfragment = 2130903040;
        public static final int app_item = 2130903041;
        public static final int app_item_template = 2130903042;
        public static final int app_list_item = 2130903043;
        public static final int auth = 2130903044;
        public static final int auth2 = 2130903045;
        public static final int authorization = 2130903046;
        public static final int biolist_item = 2130903047;
        public static final int custom_list_dialog_item = 2130903048;
        public static final int dialog_layout = 2130903049;
        public static final int enrol_bio_pass = 2130903050;
        public static final int enrol_facial = 2130903051;
        public static final int enrol_facial_main = 2130903052;
        public static final int enrol_facial_welcome = 2130903053;
        public static final int enrol_fignerq_fingerprint_settings = 2130903054;
        public static final int enrol_fingerprint_selector = 2130903055;
        public static final int enrol_bralaro_fingerprint = 2130903056;
        public static final int enrol_picklock_example = 2130903057;
        public static final int enrol_piclock_check = 2130903058;
        public static final int enrol_piclock_decidepos = 2130903059;
        public static final int enrol_piclock_selectnum = 2130903060;
        public static final int enrol_piclock_selectpic = 2130903061;
        public static final int enrol_settingpassword = 2130903062;
        public static final int enrol_touch_fingerprint = 2130903063;
        public static final int enrol_voice = 2130903064;
        public static final int enrolbiopass_setting = 2130903065;
        public static final int errormsg_layout = 2130903066;
        public static final int fake_caver_dialog = 2130903067;
        public static final int file_browser = 2130903068;
        public static final int file_select_item = 2130903069;
        public static final int file_viewer_image = 2130903070;
        public static final int file_viewer_media = 2130903071;
        public static final int file_viewer_msg = 2130903072;
        public static final int file_viewer_other = 2130903073;
        public static final int file_viewer_text = 2130903074;
        public static final int finger_auth = 2130903075;
        public static final int bralaro_finger_auth = 2130903076;
        public static final int fqe_file_viewer_activity = 2130903077;
        public static final int grid_enrol_checkbox_item = 2130903078;
        public static final int grid_enrol_switch_item = 2130903079;
        public static final int has_system_screenlock_fragment = 2130903080;
        public static final int home = 2130903081;
        public static final int item_accout = 2130903082;
        public static final int launch_dialog = 2130903083;
        public static final int list_items = 2130903084;
        public static final int login_email_password = 2130903085;
        public static final int login_mobile_password = 2130903086;
        public static final int login_selector = 2130903087;
        public static final int misscall_sms_fragment = 2130903088;
        public static final int permission = 2130903089;
        public static final int power_alarm = 2130903090;
        public static final int q_lib_facial_auth = 2130903091;
        public static final int q_lib_facial_enrol = 2130903092;
        public static final int q_lib_finger_enrol = 2130903093;
        public static final int q_lib_login = 2130903094;
        public static final int q_lib_qm_auth = 2130903095;
        public static final int q_lib_s5_finger_enrol = 2130903096;
        public static final int q_webview = 2130903097;
        public static final int qc_main = 2130903098;
        public static final int register_bind_device = 2130903099;
        public static final int register_email_finish = 2130903100;
        public static final int register_enrol_selector = 2130903101;
        public static final int register_facial_enrol = 2130903102;
        public static final int register_finger_enrol = 2130903103;
        public static final int register_or_login_page = 2130903104;
        public static final int register_or_login_selector = 2130903105;
        public static final int register_selector = 2130903106;
        public static final int register_set_active_code = 2130903107;
        public static final int register_set_email = 2130903108;
        public static final int register_set_mobile = 2130903109;
        public static final int register_set_password = 2130903110;
        public static final int register_step = 2130903111;
        public static final int reset_password = 2130903112;
        public static final int screen_lock_layout = 2130903113;
        public static final int screenlock = 2130903114;
        public static final int screenlock_blackbg = 2130903115;
        public static final int screenlockservice = 2130903116;
        public static final int select_country_code_fragement = 2130903117;
        public static final int select_country_code_list_item = 2130903118;
        public static final int setting_item = 2130903119;
        public static final int settings = 2130903120;
        public static final int share_input_message_content = 2130903121;
        public static final int share_input_message_with_apps = 2130903122;
        public static final int sync_layout = 2130903123;
        public static final int title_bar = 2130903124;
        public static final int ui_license = 2130903125;
        public static final int ui_main_activity = 2130903126;
        public static final int ui_qplatform = 2130903127;
        public static final int ui_qplatform_activity = 2130903128;
        public static final int ui_setting_applockgrid = 2130903129;
        public static final int ui_setting_applockgrid_bkgd = 2130903130;
        public static final int ui_welcome = 2130903131;
        public static final int user_defined_auth_dialog = 2130903132;
        public static final int verify_athorize = 2130903133;
        public static final int verify_bio_pass = 2130903134;
        public static final int verify_facial = 2130903135;
        public static final int verify_bralaro_fingerprint = 2130903136;
        public static final int verify_iris = 2130903137;
        public static final int verify_password = 2130903138;
        public static final int verify_piclock = 2130903139;
        public static final int verify_samsung_fingerprint = 2130903140;
        public static final int verify_voice = 2130903141;
        public static final int wait = 2130903142;
        public static final int welcome = 2130903143;
    }

    public static final class xml {
        public static final int authenticator = 2131034112;
        public static final int contacts = 2131034113;
        public static final int device_admin = 2131034114;
        public static final int device_filter = 2131034115;
        public static final int syncadapter = 2131034116;
    }

    public static final class styleable {
        public static final int[] CYTextView = {R.attr.textwidth, R.attr.typeface, R.attr.textSize, R.attr.textColor, R.attr.lineSpacingExtra};
        public static final int[] Drawer = {R.attr.type, R.attr.shadow, R.attr.handleId, R.attr.contentId, R.attr.edgeDraggable};
        public static final int[] DrawerLayout = {R.attr.scrim_color};
        public static final int[] FuseImageView = {R.attr.imageSrc, R.attr.speed};
        public static final int[] GradientView = {R.attr.StringToShow, R.attr.TextSize, R.attr.TextColor, R.attr.SlideColor};
        public static final int[] QEditText = {R.attr.hintText, R.attr.QTextSize, R.attr.hintColor, R.attr.enableClearButton, R.attr.clearButtonDrawble};
        public static final int CYTextView_lineSpacingExtra = 4;
        public static final int CYTextView_textColor = 3;
        public static final int CYTextView_textSize = 2;
        public static final int CYTextView_textwidth = 0;
        public static final int CYTextView_typeface = 1;
        public static final int DrawerLayout_scrim_color = 0;
        public static final int Drawer_contentId = 3;
        public static final int Drawer_edgeDraggable = 4;
        public static final int Drawer_handleId = 2;
        public static final int Drawer_shadow = 1;
        public static final int Drawer_type = 0;
        public static final int FuseImageView_imageSrc = 0;
        public static final int FuseImageView_speed = 1;
        public static final int GradientView_SlideColor = 3;
        public static final int GradientView_StringToShow = 0;
        public static final int GradientView_TextColor = 2;
        public static final int GradientView_TextSize = 1;
        public static final int QEditText_QTextSize = 1;
        public static final int QEditText_clearButtonDrawble = 4;
        public static final int QEditText_enableClearButton = 3;
        public static final int QEditText_hintColor = 2;
        public static final int QEditText_hintText = 0;
    }

    public static final class welcome {
        public static final int lay_title = 2136997889;
        public static final int main = 2136997888;
        public static final int txt_title = 2136997890;
    }

    public static final class verify_voice {
        public static final int anim_voice_result = 2137653251;
        public static final int bkgd_bio_verify_voice_x2_opaque_sheet = 2137653250;
        public static final int count = 2137653252;
        public static final int label_facial = 2137653248;
        public static final int statusTextView = 2137653253;
        public static final int voice_show_bar = 2137653249;
    }

    public static final class verify_verifyfragment_iris {
        public static final int label_iris = 2137391104;
        public static final int label_press_finger = 2137391105;
    }

    public static final class verify_samsung_fingerprint {
        public static final int finger_image_frame = 2137587713;
        public static final int finger_swipe = 2137587717;
        public static final int fingerprint = 2137587714;
        public static final int fingerprint_result = 2137587716;
        public static final int fingerprint_verifing = 2137587715;
        public static final int label_fingerprint = 2137587712;
        public static final int label_using_finger = 2137587718;
    }

    public static final class verify_piclock {
        public static final int center_fingerprint = 2137522181;
        public static final int decide_area = 2137522177;
        public static final int gridnum_view = 2137522179;
        public static final int label_title = 2137522176;
        public static final int message = 2137522183;
        public static final int scanimageview = 2137522182;
        public static final int showpic = 2137522178;
        public static final int signalcircle = 2137522180;
    }

    public static final class verify_password {
        public static final int label_password = 2137456640;
        public static final int password = 2137456641;
        public static final int submit = 2137456642;
    }

    public static final class verify_bralaro_fingerprint {
        public static final int finger_image_frame = 2137325569;
        public static final int finger_swipe = 2137325574;
        public static final int fingerprint = 2137325570;
        public static final int fingerprint_result_fail = 2137325572;
        public static final int fingerprint_result_success = 2137325573;
        public static final int fingerprint_verifing = 2137325571;
        public static final int label_fingerprint = 2137325568;
        public static final int label_using_finger = 2137325575;
    }

    public static final class verify_facial {
        public static final int CameraSurfaceView = 2137260033;
        public static final int anim_verifing = 2137260034;
        public static final int label_facial = 2137260032;
        public static final int label_press_finger = 2137260036;
        public static final int result = 2137260035;
    }

    public static final class verify_bio_pass {
        public static final int label_ble = 2137194496;
        public static final int label_swipe_screen_to_verify = 2137194498;
        public static final int lay_slide = 2137194497;
    }

    public static final class verify_allverify {
        public static final int arc_icon = 2137128961;
        public static final int btn_timer = 2137128962;
        public static final int viewpager = 2137128960;
    }

    public static final class user_defined_auth_dialog {
        public static final int delay_edit = 2137063424;
    }

    public static final class ui_qplatform {
        public static final int achat_btn = 2136801292;
        public static final int applock_btn = 2136801288;
        public static final int applock_enable_btn = 2136801289;
        public static final int biopass_btn = 2136801287;
        public static final int facial_btn = 2136801284;
        public static final int fingerprint_btn = 2136801285;
        public static final int password_btn = 2136801283;
        public static final int qshare_btn = 2136801293;
        public static final int registration_title = 2136801282;
        public static final int screenlock_btn = 2136801290;
        public static final int screenlock_enable_btn = 2136801291;
        public static final int setting_btn = 2136801294;
        public static final int titleTextView = 2136801281;
        public static final int title_layout = 2136801280;
        public static final int voice_btn = 2136801286;
    }

    public static final class ui_license {
        public static final int btn_allow = 2136670211;
        public static final int btn_dont_allow = 2136670212;
        public static final int lay_buttons = 2136670209;
        public static final int txt_allow_string = 2136670208;
        public static final int txt_detial_string = 2136670210;
    }

    public static final class title_bar {
        public static final int app_name = 2136604673;
        public static final int img_battery = 2136604675;
        public static final int logo = 2136604672;
        public static final int version = 2136604674;
    }

    public static final class style {
        public static final int AlertDialogCustom = 2131492873;
        public static final int DrawerIcon = 2131492899;
        public static final int DrawerLargeButton = 2131492900;
        public static final int DrawerSmallButton = 2131492901;
        public static final int EnrolLabel = 2131492881;
        public static final int EnrolLabelTablet = 2131492882;
        public static final int LOCK_SCREEN_TRANSPARENT_THEME = 2131492867;
        public static final int LoginButton = 2131492891;
        public static final int LoginButtonLabel = 2131492883;
        public static final int LoginButtonLabelTablet = 2131492884;
        public static final int LoginButtonTablet = 2131492892;
        public static final int LoginCancelButton = 2131492893;
        public static final int LoginEditText = 2131492888;
        public static final int LoginEditTextTablet = 2131492887;
        public static final int LoginLabel = 2131492879;
        public static final int LoginLabelTablet = 2131492880;
        public static final int LoginLoginButton = 2131492896;
        public static final int LoginLoginButtonTablet = 2131492897;
        public static final int LoginMainButton = 2131492876;
        public static final int LoginMainButtonTablet = 2131492877;
        public static final int LoginQuestionLabel = 2131492898;
        public static final int NO_ANIMATION_TRANSITION_THEME = 2131492864;
        public static final int NO_ANIMATION_TRANSITION_TRANSPARENT_THEME = 2131492866;
        public static final int OverlayDialog = 2131492865;
        public static final int QEditText = 2131492885;
        public static final int QEditTextTablet = 2131492886;
        public static final int RegisterEditText = 2131492889;
        public static final int RegisterEditTextTablet = 2131492890;
        public static final int Theme_Dialog = 2131492875;
        public static final int backTitleTextViewStyle = 2131492868;
        public static final int but_reg_mobile_style = 2131492878;
        public static final int buttonStyle = 2131492870;
        public static final int qFacialImageButtonStyle = 2131492872;
        public static final int qImageButtonStyle = 2131492871;
        public static final int sidebar_bar_but_style = 2131492902;
        public static final int step = 2131492874;
        public static final int style_register_next = 2131492894;
        public static final int style_register_next_tablet = 2131492895;
        public static final int titleTextViewStyle = 2131492869;
    }

    public static final class string {
        public static final int BralaRo_Fingerprint_Manager = 2131427658;
        public static final int Fingerprint_Manager = 2131427659;
        public static final int Samsung_Fingerprint_Manager = 2131427657;
        public static final int ac_charger = 2131427362;
        public static final int access_denied = 2131427355;
        public static final int access_granted = 2131427356;
        public static final int account_name = 2131427653;
        public static final int action_example = 2131427668;
        public static final int action_settings = 2131427370;
        public static final int activecode = 2131427531;
        public static final int add = 2131427412;
        public static final int advance_effects = 2131427449;
        public static final int all_files = 2131427494;
        public static final int allow = 2131427731;
        public static final int allow_string = 2131427732;
        public static final int already_bind = 2131427410;
        public static final int app_list = 2131427453;
        public static final int app_lock = 2131427548;
        public static final int app_name = 2131427328;
        public static final int app_name_qcontact = 2131427639;
        public static final int app_not_found = 2131427469;
        public static final int applock = 2131427330;
        public static final int applock_settings = 2131427631;
        public static final int applock_to_settings_tips_string = 2131427428;
        public static final int are_you_in_hazardous_word = 2131427446;
        public static final int are_you_sure_to_log_out = 2131427594;
        public static final int attach_dongle = 2131427461;
        public static final int attach_qcase2_dongle = 2131427545;
        public static final int audio_too_short = 2131427718;
        public static final int authentication_timeout_effects = 2131427382;
        public static final int authorizing = 2131427528;
        public static final int auto_FW_update_effects = 2131427524;
        public static final int auto_mode = 2131427590;
        public static final int auto_update_effects = 2131427380;
        public static final int back_to_call = 2131427734;
        public static final int bad_enrollment = 2131427559;
        public static final int battery = 2131427544;
        public static final int battery_is_not_flat = 2131427551;
        public static final int bind_device = 2131427411;
        public static final int bind_device_str = 2131427601;
        public static final int bind_effects = 2131427377;
        public static final int ble_auth_success = 2131427768;
        public static final int ble_cant_connect = 2131427764;
        public static final int ble_drag_your_finger_to_the_number = 2131427777;
        public static final int ble_hasbeen_conntected_list = 2131427772;
        public static final int ble_move_to_correct = 2131427765;
        public static final int ble_new_devices_list = 2131427773;
        public static final int ble_not_support = 2131427762;
        public static final int ble_open_bt_first = 2131427763;
        public static final int ble_put_finger_in_the_circle = 2131427776;
        public static final int ble_select_number_to_unlock = 2131427775;
        public static final int ble_select_picture_for_background = 2131427774;
        public static final int ble_setting_bio_title = 2131427771;
        public static final int ble_setting_example = 2131427778;
        public static final int ble_setting_first = 2131427767;
        public static final int ble_setting_verify_title = 2131427770;
        public static final int ble_try_too_many_times = 2131427766;
        public static final int ble_verify_title = 2131427769;
        public static final int block_black_list = 2131427507;
        public static final int bt_not_ready = 2131427738;
        public static final int btn_register = 2131427596;
        public static final int button_cancel = 2131427684;
        public static final int button_email = 2131427683;
        public static final int button_facial = 2131427678;
        public static final int button_fingerprint = 2131427679;
        public static final int button_fingerprint_q_products = 2131427687;
        public static final int button_fingerprint_s5 = 2131427686;
        public static final int button_iris = 2131427680;
        public static final int button_login = 2131427685;
        public static final int button_mobile = 2131427682;
        public static final int button_password = 2131427677;
        public static final int button_voice = 2131427681;
        public static final int call_lock = 2131427504;
        public static final int call_records = 2131427511;
        public static final int camera = 2131427495;
        public static final int cancel = 2131427344;
        public static final int caution = 2131427473;
        public static final int caution_text = 2131427474;
        public static final int charge_mobile_fee_msg = 2131427389;
        public static final int charging_alert1 = 2131427361;
        public static final int charging_alert2 = 2131427365;
        public static final int check_update_effects = 2131427381;
        public static final int checkbox_remember_me = 2131427693;
        public static final int close = 2131427417;
        public static final int communication = 2131427577;
        public static final int completed = 2131427462;
        public static final int confidential_records = 2131427513;
        public static final int confirm_password = 2131427481;
        public static final int confirm_password1 = 2131427539;
        public static final int connected = 2131427405;
        public static final int connecting_device = 2131427761;
        public static final int contact_function = 2131427728;
        public static final int contact_list = 2131427512;
        public static final int create_new_account = 2131427622;
        public static final int customize = 2131427395;
        public static final int cute = 2131427401;
        public static final int decrypt = 2131427530;
        public static final int default_ = 2131427400;
        public static final int delete = 2131427715;
        public static final int delete_all = 2131427705;
        public static final int demo = 2131427529;
        public static final int denied = 2131427335;
        public static final int details = 2131427549;
        public static final int device_admin_info = 2131427345;
        public static final int device_auto_power_off_effects = 2131427523;
        public static final int device_binding_success = 2131427615;
        public static final int device_not_match = 2131427374;
        public static final int disable = 2131427392;
        public static final int disable_call_lock = 2131427509;
        public static final int disable_screen_lock = 2131427729;
        public static final int disconnected = 2131427406;
        public static final int do_not_notify = 2131427520;
        public static final int do_you_wane_to_remove_devie = 2131427408;
        public static final int dongle_has_used_by_someone = 2131427585;
        public static final int dongle_manager = 2131427656;
        public static final int dont_allow = 2131427730;
        public static final int download = 2131427386;
        public static final int download_charge_mobile_fee_msg = 2131427390;
        public static final int downloading = 2131427387;
        public static final int downloads = 2131427496;
        public static final int edit_conflict_file = 2131427490;
        public static final int email_password_login = 2131427707;
        public static final int emergency_call = 2131427726;
        public static final int enable_applicabion_lock = 2131427429;
        public static final int enable_applock_feature = 2131427360;
        public static final int enable_comm_lock_feature = 2131427506;
        public static final int enable_screen_lock_feature = 2131427486;
        public static final int encrypt = 2131427573;
        public static final int enrol = 2131427329;
        public static final int enroll_now = 2131427704;
        public static final int enrollment = 2131427454;
        public static final int enrollment_to_applock_tips_string = 2131427427;
        public static final int erase_everything = 2131427476;
        public static final int every_times_lock = 2131427526;
        public static final int existing = 2131427629;
        public static final int exit_question = 2131427482;
        public static final int extra = 2131427580;
        public static final int face_enrolling = 2131427565;
        public static final int face_the_camera = 2131427710;
        public static final int facial = 2131427578;
        public static final int facial_adapt = 2131427562;
        public static final int facial_auth = 2131427561;
        public static final int facial_enrol = 2131427557;
        public static final int facial_no_template = 2131427611;
        public static final int fake_cover_feature = 2131427568;
        public static final int file_is_too_large = 2131427503;
        public static final int file_lock = 2131427487;
        public static final int finger_first_detail = 2131427456;
        public static final int finger_first_function_effects = 2131427450;
        public static final int finger_no_templete_do_you_to_enrollment = 2131427600;
        public static final int fingerprint = 2131427471;
        public static final int fingerprint_device = 2131427404;
        public static final int fingerprintislimited = 2131427660;
        public static final int bralaro = 2131427652;
        public static final int full_security = 2131427347;
        public static final int fw_update_msg = 2131427547;
        public static final int general = 2131427357;
        public static final int general_sync_settings = 2131427649;
        public static final int get_permission = 2131427455;
        public static final int go_to_register = 2131427437;
        public static final int go_to_training = 2131427436;
        public static final int go_to_training_2line = 2131427435;
        public static final int good = 2131427336;
        public static final int good_enrollment = 2131427558;
        public static final int good_swipe = 2131427717;
        public static final int grant = 2131427334;
        public static final int guest = 2131427619;
        public static final int guide_1 = 2131427419;
        public static final int guide_2 = 2131427420;
        public static final int guide_3 = 2131427421;
        public static final int guide_4 = 2131427422;
        public static final int guide_5 = 2131427423;
        public static final int header_bio_pass = 2131427735;
        public static final int header_drawer_login = 2131427669;
        public static final int header_facial = 2131427674;
        public static final int header_fingerprint = 2131427673;
        public static final int header_forget_password = 2131427672;
        public static final int header_iris = 2131427675;
        public static final int header_login = 2131427670;
        public static final int header_password = 2131427671;
        public static final int header_samsung_fingerprint = 2131427703;
        public static final int header_voice = 2131427676;
        public static final int heavy = 2131427440;
        public static final int help = 2131427477;
        public static final int hint_enter_email = 2131427690;
        public static final int hint_enter_mobile_country_code = 2131427688;
        public static final int hint_enter_mobile_number = 2131427689;
        public static final int hint_enter_password = 2131427691;
        public static final int hint_enter_password_answer = 2131427692;
        public static final int hint_enter_verfication_code = 2131427722;
        public static final int home = 2131427572;
        public static final int hours_12 = 2131427641;
        public static final int hours_24 = 2131427642;
        public static final int hours_3 = 2131427640;
        public static final int i_argee_terms_and_conditioins = 2131427725;
        public static final int id = 2131427584;
        public static final int identified = 2131427564;
        public static final int identified_confirmed = 2131427582;
        public static final int identified_fail = 2131427714;
        public static final int identity_validation = 2131427624;
        public static final int idle = 2131427341;
        public static final int if_you_are_using_QC2_please_check = 2131427550;
        public static final int incorrect_password = 2131427397;
        public static final int initialize = 2131427353;
        public static final int input_password = 2131427396;
        public static final int input_password_to_unlock = 2131427488;
        public static final int install = 2131427388;
        public static final int invite = 2131427627;
        public static final int invite_already_send = 2131427632;
        public static final int invite_friends = 2131427626;
        public static final int io_error = 2131427560;
        public static final int is_hidden = 2131427516;
        public static final int is_locked = 2131427501;
        public static final int is_screen_lock_disable = 2131427609;
        public static final int is_screen_lock_enable = 2131427608;
        public static final int is_show = 2131427517;
        public static final int is_unlocked = 2131427502;
        public static final int just_two_fingerprint = 2131427472;
        public static final int label_facial_front = 2131427698;
        public static final int label_facial_side = 2131427699;
        public static final int label_login_password_question_1 = 2131427695;
        public static final int label_login_password_question_2 = 2131427696;
        public static final int label_login_password_question_3 = 2131427697;
        public static final int label_login_press_finger = 2131427665;
        public static final int label_position_eye_in_frame = 2131427700;
        public static final int label_touch_screen_to_start = 2131427701;
        public static final int last_call = 2131427505;
        public static final int later = 2131427385;
        public static final int latest_firmware_ver = 2131427554;
        public static final int leave = 2131427414;
        public static final int link_forget_password = 2131427694;
        public static final int local_user = 2131427613;
        public static final int localfuture = 2131427576;
        public static final int login = 2131427431;
        public static final int loginByDongle = 2131427460;
        public static final int loginByPassword = 2131427459;
        public static final int login_by_facial = 2131427556;
        public static final int login_by_password = 2131427484;
        public static final int login_to_an_existing_account = 2131427623;
        public static final int manual_mode = 2131427591;
        public static final int minutes = 2131427464;
        public static final int mobile_no = 2131427721;
        public static final int mobile_password_login = 2131427706;
        public static final int mobile_support_otg = 2131427546;
        public static final int more = 2131427625;
        public static final int movies = 2131427499;
        public static final int music = 2131427497;
        public static final int navigation_drawer_close = 2131427667;
        public static final int navigation_drawer_open = 2131427666;
        public static final int need_disable_system_screen_lock_string = 2131427662;
        public static final int need_disable_system_screen_lock_string_for_s5 = 2131427664;
        public static final int network_error = 2131427485;
        public static final int new_password = 2131427599;
        public static final int new_sms_message = 2131427521;
        public static final int next = 2131427426;
        public static final int no = 2131427434;
        public static final int no_USB_permission = 2131427371;
        public static final int no_device_connected_please_touch_screen_to_scan_device = 2131427737;
        public static final int no_sim = 2131427655;
        public static final int no_template = 2131427354;
        public static final int obtain_USB_permission = 2131427372;
        public static final int obtain_USB_permission_2line = 2131427373;
        public static final int ok = 2131427425;
        public static final int old_password = 2131427598;
        public static final int one_more_time = 2131427443;
        public static final int only_use_password_detail = 2131427458;
        public static final int only_use_password_effects = 2131427452;
        public static final int only_white_list = 2131427508;
        public static final int op_in_progerss_please_wait = 2131427491;
        public static final int others = 2131427727;
        public static final int our_file_viewer_only_supported_media_file_now = 2131427663;
        public static final int page_enrollment = 2131427597;
        public static final int partial_security = 2131427346;
        public static final int password = 2131427480;
        public static final int password1 = 2131427538;
        public static final int password_effects = 2131427376;
        public static final int password_first_detail = 2131427457;
        public static final int password_first_effects = 2131427451;
        public static final int passwords_do_not_match = 2131427403;
        public static final int payment = 2131427581;
        public static final int pictures = 2131427498;
        public static final int please_attach_dongle_to_enable_facial_function = 2131427566;
        public static final int please_change_a_new_one = 2131427586;
        public static final int please_do_enrollment_first = 2131427592;
        public static final int please_input_password = 2131427415;
        public static final int please_inupt_password = 2131427402;
        public static final int please_login_by_password_first = 2131427719;
        public static final int please_purchase_a_facial_linces = 2131427593;
        public static final int please_register_first = 2131427367;
        public static final int please_register_sns_first = 2131427542;
        public static final int please_switch_off_button = 2131427470;
        public static final int please_try_again = 2131427583;
        public static final int please_uninstall_QM_first = 2131427567;
        public static final int please_wait = 2131427647;
        public static final int power_consumption_msg = 2131427351;
        public static final int power_consumption_remind = 2131427350;
        public static final int power_notify_sound_effects = 2131427479;
        public static final int press_reset_button_to_switch_on_thd_device = 2131427553;
        public static final int privacy_policy = 2131427733;
        public static final int q_call = 2131427604;
        public static final int q_chat = 2131427571;
        public static final int q_chat1 = 2131427628;
        public static final int q_platform = 2131427702;
        public static final int q_share = 2131427570;
        public static final int question_swipe = 2131427716;
        public static final int quick_launcher = 2131427468;
        public static final int re_lock_time = 2131427525;
        public static final int recognizing = 2131427612;
        public static final int recommend = 2131427358;
        public static final int region = 2131427779;
        public static final int register = 2131427348;
        public static final int register_a_spare_one_finger = 2131427433;
        public static final int register_agreed = 2131427535;
        public static final int register_check_tip = 2131427754;
        public static final int register_description = 2131427756;
        public static final int register_login = 2131427541;
        public static final int register_logout = 2131427543;
        public static final int register_number = 2131427533;
        public static final int register_pwd = 2131427532;
        public static final int register_read = 2131427534;
        public static final int register_send_tip = 2131427755;
        public static final int register_sns = 2131427537;
        public static final int register_thanks = 2131427753;
        public static final int registration = 2131427720;
        public static final int remote_service_not_ready = 2131427759;
        public static final int remove = 2131427409;
        public static final int request_new_code = 2131427723;
        public static final int reset_password_string = 2131427478;
        public static final int run_it = 2131427391;
        public static final int save = 2131427343;
        public static final int say_your_password = 2131427712;
        public static final int scan = 2131427589;
        public static final int scanning = 2131427338;
        public static final int screen_lock_disable = 2131427607;
        public static final int screen_lock_enabled = 2131427605;
        public static final int screen_lock_not_enable = 2131427606;
        public static final int screenlock = 2131427331;
        public static final int sd_card = 2131427522;
        public static final int search = 2131427483;
        public static final int search_device = 2131427760;
        public static final int seconds = 2131427463;
        public static final int security_effects = 2131427467;
        public static final int selectAll = 2131427342;
        public static final int select_0_invited = 2131427654;
        public static final int select_contact_list = 2131427518;
        public static final int select_country_code = 2131427603;
        public static final int select_country_hint = 2131427602;
        public static final int select_form_call_records = 2131427519;
        public static final int select_one = 2131427398;
        public static final int select_one_theme = 2131427399;
        public static final int sender = 2131427515;
        public static final int set_a_password = 2131427416;
        public static final int set_up_personal_biometric_verification = 2131427724;
        public static final int settings = 2131427349;
        public static final int share = 2131427713;
        public static final int share_input_file_select_button_cancel = 2131427751;
        public static final int share_input_file_select_button_ok = 2131427752;
        public static final int share_input_file_select_text_title = 2131427750;
        public static final int share_input_message_button_cancel = 2131427748;
        public static final int share_input_message_button_contact = 2131427742;
        public static final int share_input_message_button_send = 2131427749;
        public static final int share_input_message_text_attachment = 2131427743;
        public static final int share_input_message_text_contact = 2131427744;
        public static final int share_input_message_text_file_limt_warn = 2131427747;
        public static final int share_input_message_text_message = 2131427746;
        public static final int share_input_message_text_message_with_link = 2131427745;
        public static final int share_input_message_text_title = 2131427741;
        public static final int share_list = 2131427643;
        public static final int skip = 2131427424;
        public static final int slide_to_unlock_string = 2131427661;
        public static final int sms_content = 2131427514;
        public static final int sms_inivite_msg = 2131427633;
        public static final int sms_notification = 2131427510;
        public static final int sound_effects = 2131427366;
        public static final int speak_in = 2131427711;
        public static final int strongly_recommend = 2131427359;
        public static final int swip_by_heavy_and_light = 2131427445;
        public static final int swip_to_good_line = 2131427444;
        public static final int swipe_biopass_to_verify = 2131427758;
        public static final int swipe_finger_to_unlock = 2131427369;
        public static final int swipe_screen_to_unlock = 2131427757;
        public static final int swipe_screen_to_verify = 2131427736;
        public static final int swipe_your_finger = 2131427475;
        public static final int swipe_your_finger_on_dongle = 2131427587;
        public static final int sync = 2131427645;
        public static final int sync_frequency_notifications_etc = 2131427651;
        public static final int sync_ing = 2131427648;
        public static final int sync_interval_settings = 2131427650;
        public static final int system_not_support = 2131427739;
        public static final int the_SMS_verification_code_has_been_sent_to = 2131427575;
        public static final int the_current_authentication_mode_is_manual_mode_please_switch_to_Auto_Mode_and_unregister_again = 2131427610;
        public static final int the_file_exists_overwrite_this_file = 2131427489;
        public static final int the_fingerprint_device_is_not_yours = 2131427616;
        public static final int the_newest_version = 2131427432;
        public static final int theme_effects = 2131427379;
        public static final int there_are_x_files_to_be_precessed = 2131427492;
        public static final int timeout = 2131427563;
        public static final int timer = 2131427646;
        public static final int title_activity_advance_settings = 2131427448;
        public static final int title_activity_device_bind = 2131427378;
        public static final int title_activity_training = 2131427438;
        public static final int title_administrative_authority = 2131427368;
        public static final int title_guideative_authority = 2131427418;
        public static final int title_password = 2131427375;
        public static final int too_short = 2131427441;
        public static final int too_strong = 2131427442;
        public static final int training = 2131427466;
        public static final int training_1 = 2131427439;
        public static final int trun_to_your_night = 2131427708;
        public static final int try_again = 2131427337;
        public static final int txt_have_to_be_activated_before_using = 2131427637;
        public static final int txt_if_mobile_connect_receive_activation_cod_you_can_use_e_mail = 2131427638;
        public static final int txt_if_you_alreay_have_an_account_please_login_first = 2131427636;
        public static final int txt_new = 2131427630;
        public static final int txt_register_a_bralaro_account_is_required_to_use_this_app = 2131427635;
        public static final int txt_welcome_to_bralaro = 2131427634;
        public static final int ui_menu_about = 2131427644;
        public static final int unable_obtain_device_info = 2131427413;
        public static final int unable_to_remove_device_because_muse_keep_one = 2131427407;
        public static final int unfortunately_app_has_stopped = 2131427569;
        public static final int unknow_error = 2131427740;
        public static final int unlock = 2131427617;
        public static final int unregister = 2131427333;
        public static final int unregistered = 2131427621;
        public static final int until_screen_lock = 2131427527;
        public static final int update = 2131427383;
        public static final int update_info = 2131427393;
        public static final int update_now = 2131427384;
        public static final int usb_port = 2131427363;
        public static final int usb_socket_is_not_plugged_in = 2131427552;
        public static final int use_Local_version = 2131427540;
        public static final int using_qm_as_guest = 2131427620;
        public static final int using_qm_as_guest_or_login_register_bralaro_to_get_more_services = 2131427618;
        public static final int verification = 2131427574;
        public static final int verificationEmail = 2131427536;
        public static final int verify = 2131427332;
        public static final int verifying = 2131427339;
        public static final int version = 2131427500;
        public static final int voice = 2131427579;
        public static final int wait_ED_files_x_x_porcess = 2131427493;
        public static final int wait_for_device = 2131427352;
        public static final int waiting_for_swiping = 2131427340;
        public static final int warning = 2131427465;
        public static final int watch_your_camera = 2131427588;
        public static final int we_will_tack_photos = 2131427709;
        public static final int wireless_charger = 2131427364;
        public static final int yes = 2131427595;
        public static final int you_are_local_user_please_login_to_server_to_get_full_feature = 2131427614;
        public static final int you_can_enter_10_to_999 = 2131427394;
        public static final int you_have_correctly_swiped_your_finger = 2131427555;
        public static final int you_might_try_toe = 2131427447;
        public static final int your_system_is_already_protected_string = 2131427430;
    }

    public static final class share_input_message_with_apps {
        public static final int main_grid = 2136539138;
        public static final int qr_code_img = 2136539137;
        public static final int titlebar_img = 2136539136;
    }

    public static final class share_input_message_content {
        public static final int btn_attachment = 2136473603;
        public static final int btn_attachment2 = 2136473607;
        public static final int btn_delete_attachment = 2136473608;
        public static final int button_cancel = 2136473610;
        public static final int button_send = 2136473611;
        public static final int no_attachment_layout = 2136473602;
        public static final int selected_app_icon = 2136473600;
        public static final int selected_app_name = 2136473601;
        public static final int selected_attachment_image = 2136473605;
        public static final int selected_attachment_layout = 2136473604;
        public static final int selected_attachment_name = 2136473606;
        public static final int text_share_message = 2136473609;
    }

    public static final class share_input_file_select {
        public static final int button_cancel = 2133262340;
        public static final int button_ok = 2133262341;
        public static final int file_browser_listview = 2133262339;
        public static final int path_list = 2133262338;
        public static final int path_list_scroll = 2133262337;
        public static final int titlebar_back = 2133262336;
    }

    public static final class settings {
        public static final int auth_time_btn = 2136408089;
        public static final int auth_time_icon = 2136408087;
        public static final int auth_time_layout = 2136408086;
        public static final int auth_time_text = 2136408088;
        public static final int auto_update_icon = 2136408078;
        public static final int auto_update_layout = 2136408077;
        public static final int auto_update_switch = 2136408080;
        public static final int auto_update_text = 2136408079;
        public static final int backImageView = 2136408064;
        public static final int device_fw_update_icon = 2136408096;
        public static final int device_fw_update_layout = 2136408095;
        public static final int device_fw_update_switch = 2136408098;
        public static final int device_fw_update_text = 2136408097;
        public static final int device_group = 2136408090;
        public static final int device_poweroff_btn = 2136408094;
        public static final int device_poweroff_icon = 2136408092;
        public static final int device_poweroff_layout = 2136408091;
        public static final int device_poweroff_text = 2136408093;
        public static final int log_out_btn = 2136408103;
        public static final int log_out_group = 2136408099;
        public static final int log_out_icon = 2136408101;
        public static final int log_out_layout = 2136408100;
        public static final int log_out_text = 2136408102;
        public static final int main = 2136408065;
        public static final int manual_update_effect_btn = 2136408084;
        public static final int manual_update_effect_text = 2136408083;
        public static final int manual_update_icon = 2136408082;
        public static final int manual_update_layout = 2136408081;
        public static final int power_sound_effect_icon = 2136408073;
        public static final int power_sound_effect_layout = 2136408072;
        public static final int power_sound_effect_switch = 2136408075;
        public static final int power_sound_effect_text = 2136408074;
        public static final int sound_effect_icon = 2136408069;
        public static final int sound_effect_layout = 2136408068;
        public static final int sound_effect_switch = 2136408071;
        public static final int sound_effect_text = 2136408070;
        public static final int soundsgroup = 2136408066;
        public static final int timegroup = 2136408085;
        public static final int title = 2136408067;
        public static final int updategroup = 2136408076;
    }

    public static final class setting_item {
        public static final int detail = 2136342531;
        public static final int enable_feature_icon = 2136342532;
        public static final int feature_icon = 2136342529;
        public static final int feature_name = 2136342530;
        public static final int main = 2136342528;
    }

    public static final class setting_applockgrid_bkgd {
        public static final int main = 2136932352;
    }

    public static final class setting_applockgrid {
        public static final int app_lock_nav = 2136211461;
        public static final int applocksetting = 2136211458;
        public static final int backkeytitle = 2136211457;
        public static final int generalTextView = 2136211462;
        public static final int pageIndexContainer = 2136211466;
        public static final int recommendTextView = 2136211464;
        public static final int stronglyRecommendTextView = 2136211463;
        public static final int switchenable = 2136211459;
        public static final int titleText = 2136211456;
        public static final int titleTextView = 2136211460;
        public static final int viewFlipper = 2136211465;
    }

    public static final class selectCountryCodeItem {
        public static final int countryCodeTextView = 2136276993;
        public static final int displayNameTextView = 2136276994;
        public static final int linearLayout = 2136276992;
    }

    public static final class selectCountryCodeFragment {
        public static final int SearchText = 2136145923;
        public static final int backImageView = 2136145922;
        public static final int listView = 2136145924;
        public static final int main = 2136145920;
        public static final int titleView = 2136145921;
    }

    public static final class screenlock {
        public static final int arc_icon = 2136080385;
        public static final int btn_timer = 2136080389;
        public static final int emergencycall = 2136080386;
        public static final int fingerprintanim = 2136080387;
        public static final int result = 2136080388;
        public static final int viewpager = 2136080384;
    }

    public static final class screen_lock_layout {
        public static final int main = 2136014849;
        public static final int root_main = 2136014848;
    }

    public static final class reset_password {
        public static final int main = 2135949312;
    }

    public static final class register_step {
        public static final int step = 2135883776;
        public static final int step_1 = 2135883777;
        public static final int step_2 = 2135883778;
        public static final int step_3 = 2135883779;
        public static final int step_4 = 2135883780;
        public static final int step_5 = 2135883781;
    }

    public static final class register_set_password {
        public static final int btn_next = 2135818244;
        public static final int edit_confirm_password = 2135818245;
        public static final int edit_password = 2135818243;
        public static final int icon_reg_logo = 2135818241;
        public static final int img_btn_cancel = 2135818246;
        public static final int sidebar_reg_stepupdate = 2135818240;
        public static final int text_register = 2135818242;
    }

    public static final class register_set_mobile {
        public static final int btn_next = 2135752710;
        public static final int chb_argee = 2135752711;
        public static final int edit_country_code = 2135752709;
        public static final int edit_country_name = 2135752707;
        public static final int edit_mobile = 2135752708;
        public static final int icon_reg_logo = 2135752705;
        public static final int img_btn_cancel = 2135752713;
        public static final int sidebar_reg_stepupdate = 2135752704;
        public static final int text_argee = 2135752712;
        public static final int text_register = 2135752706;
    }

    public static final class register_set_email {
        public static final int btn_next = 2135687174;
        public static final int chb_argee = 2135687175;
        public static final int edit_confirm_password = 2135687173;
        public static final int edit_email = 2135687171;
        public static final int edit_password = 2135687172;
        public static final int icon_reg_logo = 2135687169;
        public static final int img_btn_cancel = 2135687177;
        public static final int sidebar_reg_stepupdate = 2135687168;
        public static final int text_argee = 2135687176;
        public static final int text_register = 2135687170;
    }

    public static final class register_set_active_code {
        public static final int btn_next = 2135621637;
        public static final int btn_request_new_code = 2135621636;
        public static final int edit_enter_verfy_code = 2135621635;
        public static final int icon_reg_logo = 2135621633;
        public static final int img_btn_cancel = 2135621638;
        public static final int sidebar_reg_stepupdate = 2135621632;
        public static final int text_register = 2135621634;
    }

    public static final class register_selector {
        public static final int btn_reg_email = 2135556102;
        public static final int btn_reg_mobile = 2135556099;
        public static final int cancelbtn = 2135556104;
        public static final int icon_reg_logo = 2135556097;
        public static final int label_register = 2135556098;
        public static final int lay_reg_email = 2135556101;
        public static final int sidebar_reg_step1update = 2135556096;
        public static final int text_email = 2135556103;
        public static final int text_mobile = 2135556100;
    }

    public static final class register_or_login_selector {
        public static final int btn_login = 2135490562;
        public static final int btn_register = 2135490561;
        public static final int icon_reg_logo = 2135490560;
        public static final int text_register = 2135490563;
    }

    public static final class register_or_login_page {
        public static final int main = 2135425024;
        public static final int textView1 = 2135425025;
        public static final int textView2 = 2135425026;
        public static final int textView3 = 2135425027;
    }

    public static final class register_finger_enrol {
        public static final int btn_skip = 2135359491;
        public static final int main = 2135359490;
        public static final int step = 2135359489;
        public static final int titleTextView = 2135359488;
    }

    public static final class register_facial_enrol {
        public static final int btn_scan = 2135293956;
        public static final int btn_skip = 2135293957;
        public static final int lay_buttons = 2135293955;
        public static final int main = 2135293954;
        public static final int step = 2135293953;
        public static final int titleTextView = 2135293952;
    }

    public static final class register_enrol_selector {
        public static final int btn_next = 2135228435;
        public static final int but_facial = 2135228419;
        public static final int but_fingerprint = 2135228423;
        public static final int but_iris = 2135228427;
        public static final int but_voice = 2135228431;
        public static final int cancelbtn = 2135228434;
        public static final int check_facial = 2135228420;
        public static final int check_fingerprint = 2135228424;
        public static final int check_iris = 2135228428;
        public static final int check_voice = 2135228432;
        public static final int facial_layout = 2135228418;
        public static final int facial_text = 2135228421;
        public static final int fingerprint_layout = 2135228422;
        public static final int fingerprint_text = 2135228425;
        public static final int icon_reg_logo = 2135228416;
        public static final int iris_layout = 2135228426;
        public static final int iris_text = 2135228429;
        public static final int label_register = 2135228417;
        public static final int voice_layout = 2135228430;
        public static final int voice_text = 2135228433;
    }

    public static final class register_email_finish {
        public static final int btn_ok = 2135162882;
        public static final int reg_email = 2135162881;
        public static final int reg_success_img = 2135162880;
    }

    public static final class register_bind_device {
        public static final int btn_request_permission = 2135097348;
        public static final int btn_skip = 2135097349;
        public static final int countryCodeButton = 2135097346;
        public static final int main = 2135097344;
        public static final int titleTextView = 2135097345;
        public static final int txt_status = 2135097347;
    }

    public static final class raw {
        public static final int correct = 2131099648;
        public static final int incorrect = 2131099649;
        public static final int scan = 2131099650;
        public static final int swipe = 2131099651;
    }

    public static final class qplatform_activity {
        public static final int drawer_layout = 2136866816;
        public static final int idTextView = 2136866823;
        public static final int imageView1 = 2136866821;
        public static final int left_big = 2136866818;
        public static final int left_big_content = 2136866819;
        public static final int left_big_handle = 2136866820;
        public static final int main = 2136866817;
        public static final int reset_btn = 2136866829;
        public static final int reset_layout = 2136866828;
        public static final int settings_but = 2136866825;
        public static final int settings_layout = 2136866824;
        public static final int share_but = 2136866827;
        public static final int share_layout = 2136866826;
        public static final int userNametextView = 2136866822;
        public static final int version_text = 2136866830;
    }

    public static final class qc_main {
        public static final int listView = 2135031808;
    }

    public static final class q_webview {
        public static final int webview = 2134966272;
    }

    public static final class q_lib_s5_finger_enrol {
        public static final int error_main = 2134900737;
        public static final int main = 2134900736;
    }

    public static final class q_lib_qm_auth {
        public static final int main = 2134835200;
    }

    public static final class q_lib_login {
        public static final int main = 2134769664;
    }

    public static final class q_lib_finger_enrol {
        public static final int error_main = 2134704129;
        public static final int main = 2134704128;
    }

    public static final class q_lib_facial_enrol {
        public static final int main = 2134638592;
    }

    public static final class q_lib_facial_auth {
        public static final int main = 2134573056;
    }

    public static final class power_alarm {
        public static final int callTypeImageView = 2134507525;
        public static final int closePowerAlarmImageView = 2134507526;
        public static final int fileLockPathInfoTextView = 2134507524;
        public static final int imageView2 = 2134507522;
        public static final int main = 2134507520;
        public static final int powerAlarmLayout = 2134507521;
        public static final int textView2 = 2134507523;
    }

    public static final class permission {
        public static final int main = 2134441984;
        public static final int powerAlarmLayout = 2134441985;
        public static final int syncProgressBar = 2134441986;
    }

    public static final class misscall_sms_fragment {
        public static final int main = 2134376448;
        public static final int miss_call = 2134376449;
        public static final int miss_sms = 2134376450;
    }

    public static final class menu {
        public static final int main = 2131558400;
    }

    public static final class main_activity {
        public static final int main = 2136735744;
    }

    public static final class login_selector {
        public static final int arc_icon = 2134310913;
        public static final int btn_timer = 2134310914;
        public static final int viewpager = 2134310912;
    }

    public static final class login_mobile_password {
        public static final int country_code = 2134245378;
        public static final int label_password = 2134245376;
        public static final int lay_mobile = 2134245377;
        public static final int login = 2134245381;
        public static final int password = 2134245380;
        public static final int phone_number = 2134245379;
    }

    public static final class login_email_password {
        public static final int email = 2134179841;
        public static final int label_password = 2134179840;
        public static final int login = 2134179843;
        public static final int password = 2134179842;
    }

    public static final class list_items {
        public static final int main = 2134114304;
    }

    public static final class launch_dialog {
        public static final int finger_apps = 2134048769;
        public static final int frameLayout = 2134048768;
        public static final int lock_apps = 2134048770;
        public static final int pageIndexContainer = 2134048771;
    }

    public static final class home {
        public static final int btn_common = 2133983237;
        public static final int btn_enrollment = 2133983235;
        public static final int btn_existing = 2133983239;
        public static final int btn_localfuture = 2133983236;
        public static final int btn_more = 2133983238;
        public static final int btn_new = 2133983240;
        public static final int container1 = 2133983234;
        public static final int lay_login_buttons = 2133983233;
        public static final int txt_local_user = 2133983241;
        public static final int txt_title = 2133983232;
    }

    public static final class has_system_screenlock_fragment {
        public static final int OKButton = 2133917703;
        public static final int errmsg = 2133917702;
        public static final int main = 2133917701;
        public static final int title_bar_app_name = 2133917697;
        public static final int title_bar_logo = 2133917696;
        public static final int title_bar_version = 2133917698;
        public static final int title_layout = 2133917699;
        public static final int titletext = 2133917700;
    }

    public static final class bralaro_finger_auth {
        public static final int main = 2133786624;
    }

    public static final class finger_auth {
        public static final int call_and_sms = 2133721092;
        public static final int bralaro_icon = 2133721091;
        public static final int icon_button = 2133721089;
        public static final int main = 2133721088;
        public static final int samsung_icon = 2133721090;
    }

    public static final class file_select_item {
        public static final int target_checkbox = 2133327877;
        public static final int target_checkbox_layout = 2133327876;
        public static final int target_icon = 2133327874;
        public static final int target_item = 2133327872;
        public static final int target_name = 2133327875;
        public static final int target_touch_layout = 2133327873;
    }

    public static final class fileViewerText {
        public static final int frameLayout = 2133655552;
        public static final int textView = 2133655553;
    }

    public static final class fileViewerOther {
        public static final int LinearLayout = 2133590016;
        public static final int textView1 = 2133590017;
    }

    public static final class fileViewerMsg {
        public static final int frameLayout = 2133524480;
        public static final int textView = 2133524481;
    }

    public static final class fileViewerImage {
        public static final int frameLayout = 2133393408;
        public static final int imageView = 2133393409;
    }

    public static final class fileViewerAudio {
        public static final int LinearLayout = 2133458944;
        public static final int controlButton1 = 2133458946;
        public static final int surfaceView1 = 2133458945;
    }

    public static final class fileViewerActivity {
        public static final int frameLayout = 2133852160;
    }

    public static final class fake_caver_dialog {
        public static final int ok_button = 2133196801;
        public static final int textDialog = 2133196802;
        public static final int text_button = 2133196800;
    }

    public static final class errormsg_layout {
        public static final int errmsg = 2133131265;
        public static final int main = 2133131264;
    }

    public static final class enrolbiopass_setting {
        public static final int backbtn = 2133065728;
        public static final int cancelbtn = 2133065730;
        public static final int connected_device_area = 2133065731;
        public static final int connected_device_list = 2133065734;
        public static final int connected_device_title = 2133065732;
        public static final int connected_icon = 2133065733;
        public static final int label_title = 2133065729;
        public static final int near_device_title = 2133065735;
        public static final int new_device_list = 2133065737;
        public static final int search_button = 2133065736;
    }

    public static final class enrol_voice {
        public static final int anim_voice_result = 2133000196;
        public static final int bkgd_bio_enroll_voice_x1 = 2133000192;
        public static final int bkgd_bio_enroll_voice_x2_opaque_sheet = 2133000195;
        public static final int cancelbtn = 2133000199;
        public static final int count = 2133000197;
        public static final int label_facial = 2133000193;
        public static final int statusTextView = 2133000198;
        public static final int voice_show_bar = 2133000194;
    }

    public static final class enrol_touch_fingerprint {
        public static final int cancelbtn = 2132934664;
        public static final int fignerprint_grid_frame = 2132934660;
        public static final int finger_image_frame = 2132934657;
        public static final int finger_swipe = 2132934661;
        public static final int fingerprint = 2132934659;
        public static final int label_fingerprint = 2132934656;
        public static final int label_using_finger = 2132934662;
        public static final int progress_bar = 2132934663;
        public static final int radar = 2132934658;
    }

    public static final class enrol_settingpassword {
        public static final int cancelbtn = 2132869126;
        public static final int confirm_password = 2132869124;
        public static final int label_password = 2132869120;
        public static final int new_password = 2132869123;
        public static final int ok = 2132869125;
        public static final int old_password = 2132869122;
        public static final int textViewMessage = 2132869121;
    }

    public static final class enrol_piclock_selectpic {
        public static final int backbtn = 2132803584;
        public static final int cancelbtn = 2132803586;
        public static final int img1 = 2132803589;
        public static final int img2 = 2132803590;
        public static final int img3 = 2132803591;
        public static final int img4 = 2132803593;
        public static final int img5 = 2132803594;
        public static final int img6 = 2132803595;
        public static final int img7 = 2132803596;
        public static final int img8 = 2132803597;
        public static final int img9 = 2132803598;
        public static final int img_layout = 2132803587;
        public static final int label_title = 2132803585;
        public static final int mid_lineralayout = 2132803592;
        public static final int top_lineralayout = 2132803588;
    }

    public static final class enrol_piclock_selectnum {
        public static final int backbtn = 2132738048;
        public static final int cancelbtn = 2132738050;
        public static final int decide_area = 2132738051;
        public static final int label_title = 2132738049;
        public static final int next_btn = 2132738064;
        public static final int num_0 = 2132738063;
        public static final int num_1 = 2132738054;
        public static final int num_2 = 2132738055;
        public static final int num_3 = 2132738056;
        public static final int num_4 = 2132738057;
        public static final int num_5 = 2132738058;
        public static final int num_6 = 2132738059;
        public static final int num_7 = 2132738060;
        public static final int num_8 = 2132738061;
        public static final int num_9 = 2132738062;
        public static final int number_area = 2132738053;
        public static final int showpic = 2132738052;
    }

    public static final class enrol_piclock_decidepos {
        public static final int backbtn = 2132672512;
        public static final int cancelbtn = 2132672514;
        public static final int circlenum_view = 2132672519;
        public static final int decide_area = 2132672516;
        public static final int decide_btn = 2132672520;
        public static final int gridnum_view = 2132672518;
        public static final int label_title = 2132672513;
        public static final int message = 2132672515;
        public static final int showpic = 2132672517;
    }

    public static final class enrol_piclock_check {
        public static final int backbtn = 2132606976;
        public static final int cancelbtn = 2132606978;
        public static final int center_fingerprint = 2132606984;
        public static final int decide_area = 2132606980;
        public static final int gridnum_view = 2132606982;
        public static final int label_title = 2132606977;
        public static final int message = 2132606986;
        public static final int scanimageview = 2132606985;
        public static final int showpic = 2132606981;
        public static final int signalcircle = 2132606983;
        public static final int title_message = 2132606979;
    }

    public static final class enrol_picklock_example {
        public static final int backbtn = 2132541440;
        public static final int cancelbtn = 2132541442;
        public static final int center_fingerprint = 2132541446;
        public static final int decide_area = 2132541443;
        public static final int example_head = 2132541448;
        public static final int label_title = 2132541441;
        public static final int next_btn = 2132541449;
        public static final int scanimageview = 2132541447;
        public static final int showpic = 2132541444;
        public static final int signalcircle = 2132541445;
    }

    public static final class enrol_bralaro_fingerprint {
        public static final int cancelbtn = 2132475928;
        public static final int fignerprint_grid_frame = 2132475924;
        public static final int finger_image_frame = 2132475921;
        public static final int finger_swipe = 2132475925;
        public static final int fingerprint = 2132475923;
        public static final int image_enrol_1 = 2132475907;
        public static final int image_enrol_2 = 2132475910;
        public static final int image_enrol_3 = 2132475913;
        public static final int image_enrol_4 = 2132475916;
        public static final int image_enrol_5 = 2132475919;
        public static final int img_enrol_progress_1 = 2132475906;
        public static final int img_enrol_progress_2 = 2132475909;
        public static final int img_enrol_progress_3 = 2132475912;
        public static final int img_enrol_progress_4 = 2132475915;
        public static final int img_enrol_progress_5 = 2132475918;
        public static final int label_fingerprint = 2132475904;
        public static final int label_using_finger = 2132475926;
        public static final int progress_bar = 2132475927;
        public static final int progress_step_layout = 2132475905;
        public static final int radar = 2132475922;
        public static final int text_enrol_1 = 2132475908;
        public static final int text_enrol_2 = 2132475911;
        public static final int text_enrol_3 = 2132475914;
        public static final int text_enrol_4 = 2132475917;
        public static final int text_enrol_5 = 2132475920;
    }

    public static final class enrol_fingerprint_selector {
        public static final int btn_q_products = 2132410368;
        public static final int btn_s5 = 2132410369;
        public static final int cancelbtn = 2132410373;
        public static final int label_fingerprint = 2132410372;
        public static final int label_q_products = 2132410370;
        public static final int label_s5 = 2132410371;
    }

    public static final class enrol_fignerq_fingerprint_settings {
        public static final int cancelbtn = 2132344835;
        public static final int delete_all = 2132344834;
        public static final int enroll_now = 2132344833;
        public static final int label_fingerprint = 2132344832;
    }

    public static final class enrol_facial_welcome {
        public static final int cancelbtn = 2132279300;
        public static final int imageView1 = 2132279297;
        public static final int label_fingerprint = 2132279296;
        public static final int label_using_finger = 2132279298;
        public static final int we_will_tack_photos = 2132279299;
    }

    public static final class enrol_facial_main {
        public static final int pager = 2132213760;
    }

    public static final class enrol_facial {
        public static final int CameraSurfaceView = 2132148226;
        public static final int anim_verifing = 2132148227;
        public static final int bio_enroll_face_icon_1 = 2132148230;
        public static final int bio_enroll_face_icon_2 = 2132148231;
        public static final int bio_enroll_face_icon_3 = 2132148232;
        public static final int bio_enroll_face_icon_4 = 2132148233;
        public static final int bio_enroll_face_icon_5 = 2132148234;
        public static final int bio_enroll_face_icon_6 = 2132148235;
        public static final int bio_enroll_face_icon_7 = 2132148236;
        public static final int bio_enroll_face_icon_8 = 2132148237;
        public static final int cancelbtn = 2132148239;
        public static final int facial_layout = 2132148224;
        public static final int label_facial = 2132148225;
        public static final int pics_layout = 2132148229;
        public static final int result = 2132148228;
        public static final int statusTextView = 2132148238;
    }

    public static final class enrol_bio_pass {
        public static final int label_ble = 2132082688;
        public static final int label_swipe_screen_to_verify = 2132082690;
        public static final int lay_slide = 2132082689;
    }

    public static final class biolist_item {
        public static final int device_name = 2131951617;
        public static final int icon = 2131951616;
    }

    public static final class authorization {
        public static final int main = 2131886082;
        public static final int title_icon = 2131886080;
        public static final int title_text = 2131886081;
    }

    public static final class auth2 {
        public static final int main = 2131820545;
        public static final int main_layout = 2131820544;
    }

    public static final class auth {
        public static final int main = 2131755008;
    }

    public static final class array {
        public static final int country_Code_array = 2131230721;
        public static final int country_array = 2131230720;
        public static final int country_codes = 2131230722;
    }

    public static final class anim {
        public static final int anim_facial_fail = 2130968576;
        public static final int anim_facial_success = 2130968577;
        public static final int anim_facial_verifying = 2130968578;
        public static final int anim_fingerqfingerprint_fail = 2130968579;
        public static final int anim_fingerqfingerprint_success = 2130968580;
        public static final int anim_fingerqfingerprint_verifing = 2130968581;
        public static final int anim_piclock_arrow_in = 2130968582;
        public static final int anim_piclock_arrow_out = 2130968583;
        public static final int anim_samsungfingerprint_fail = 2130968584;
        public static final int anim_samsungfingerprint_success = 2130968585;
        public static final int anim_samsungfingerprint_verifing = 2130968586;
        public static final int anim_screenlock_fingerprint = 2130968587;
        public static final int anim_voice_fail = 2130968588;
        public static final int anim_voice_success = 2130968589;
        public static final int auth_effect = 2130968590;
        public static final int card_flip_left_in = 2130968591;
        public static final int card_flip_left_out = 2130968592;
        public static final int card_flip_right_in = 2130968593;
        public static final int card_flip_right_out = 2130968594;
        public static final int clockwise = 2130968595;
        public static final int cute_authorization_effect = 2130968596;
        public static final int enrollment_led_flash = 2130968597;
        public static final int enter = 2130968598;
        public static final int example_hand_move_in = 2130968599;
        public static final int exit = 2130968600;
        public static final int fadein = 2130968601;
        public static final int flash = 2130968602;
        public static final int flip_left_in = 2130968603;
        public static final int flip_left_out = 2130968604;
        public static final int flip_right_in = 2130968605;
        public static final int flip_right_out = 2130968606;
        public static final int linear_interpolator = 2130968607;
        public static final int move_guide_hand = 2130968608;
        public static final int move_guide_hand_in_enrollment = 2130968609;
        public static final int pop_enter = 2130968610;
        public static final int pop_exit = 2130968611;
        public static final int scanbar = 2130968612;
        public static final int screen_flip_left_in = 2130968613;
        public static final int screen_flip_left_out = 2130968614;
        public static final int slide_in_left = 2130968615;
        public static final int slide_out_right = 2130968616;
        public static final int tips_move = 2130968617;
    }

    public static final class adfragment {
        public static final int GradientView = 2131689475;
        public static final int adImage = 2131689472;
        public static final int call_and_sms = 2131689476;
        public static final int clickView = 2131689474;
        public static final int webView = 2131689473;
    }
}
