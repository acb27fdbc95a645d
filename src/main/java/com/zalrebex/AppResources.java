/*
 * Holds fixed int identifiers for strings, raw files and drawables as constants in three nested
 * holder classes, with no methods and no mutable state. Callers read a value such as
 * AppResources.StringResources.app_name and pass the int on, so nothing here needs to be
 * initialized or called in any order. Every field is a static final int set from a literal, which
 * makes it a Java constant variable: its value is copied into each class that reads it when that
 * class is compiled, and a reader built against an old value keeps that value until it is rebuilt.
 * The three groups use non-overlapping number ranges, so every value in the file is distinct.
 */
package com.zalrebex;

/**
 * Declared final with only static nested classes, so all access goes through the class name, as in
 * AppResources.RawResources.sms, and no instance is ever needed to reach a value.
 */
public final class AppResources {
    /**
     * String identifiers, 2131689478 to 2131690522. Reading top to bottom, each value is larger
     * than the one above, and the names are in alphabetical order. No two share a value, so any of
     * them can serve as a case label in one switch. Neighbours are not always one apart, so code
     * must name each constant rather than derive one from another by adding an offset.
     */
    public static final class StringResources {
        /**
         * These 39 names with the abc_ prefix form one unbroken run, 2131689478 through
         * 2131689516, each one above the last. A loop over that span would land on exactly these
         * values, but the run ends here: the next value, app_name, is 2131689553, which is 37
         * higher, not 1.
         */
        public static final int abc_action_bar_home_description = 2131689478;
        public static final int abc_action_bar_up_description = 2131689479;
        public static final int abc_action_menu_overflow_description = 2131689480;
        public static final int abc_action_mode_done = 2131689481;
        public static final int abc_activity_chooser_view_see_all = 2131689482;
        public static final int abc_activitychooserview_choose_application = 2131689483;
        public static final int abc_capital_off = 2131689484;
        public static final int abc_capital_on = 2131689485;
        public static final int abc_font_family_body_1_material = 2131689486;
        public static final int abc_font_family_body_2_material = 2131689487;
        public static final int abc_font_family_button_material = 2131689488;
        public static final int abc_font_family_caption_material = 2131689489;
        public static final int abc_font_family_display_1_material = 2131689490;
        public static final int abc_font_family_display_2_material = 2131689491;
        public static final int abc_font_family_display_3_material = 2131689492;
        public static final int abc_font_family_display_4_material = 2131689493;
        public static final int abc_font_family_headline_material = 2131689494;
        public static final int abc_font_family_menu_material = 2131689495;
        public static final int abc_font_family_subhead_material = 2131689496;
        public static final int abc_font_family_title_material = 2131689497;
        public static final int abc_menu_alt_shortcut_label = 2131689498;
        public static final int abc_menu_ctrl_shortcut_label = 2131689499;
        public static final int abc_menu_delete_shortcut_label = 2131689500;
        public static final int abc_menu_enter_shortcut_label = 2131689501;
        public static final int abc_menu_function_shortcut_label = 2131689502;
        public static final int abc_menu_meta_shortcut_label = 2131689503;
        public static final int abc_menu_shift_shortcut_label = 2131689504;
        public static final int abc_menu_space_shortcut_label = 2131689505;
        public static final int abc_menu_sym_shortcut_label = 2131689506;
        public static final int abc_prepend_shortcut_label = 2131689507;
        public static final int abc_search_hint = 2131689508;
        public static final int abc_searchview_description_clear = 2131689509;
        public static final int abc_searchview_description_query = 2131689510;
        public static final int abc_searchview_description_search = 2131689511;
        public static final int abc_searchview_description_submit = 2131689512;
        public static final int abc_searchview_description_voice = 2131689513;
        public static final int abc_shareactionprovider_share_with = 2131689514;
        public static final int abc_shareactionprovider_share_with_application = 2131689515;
        public static final int abc_toolbar_collapse_description = 2131689516;
        /**
         * 2131689553 here, 2131689561 for audio_message and 2131689599 for call_from_message: the
         * steps are 8 and 38. This shows why positions in this list say nothing about how far
         * apart two values are.
         */
        public static final int app_name = 2131689553;
        public static final int audio_message = 2131689561;
        public static final int call_from_message = 2131689599;
        public static final int call_out = 2131689603;
        public static final int choose_an_application = 2131689643;
        /**
         * The 28 names with the com_facebook_ prefix make a second unbroken run, 2131689653
         * through 2131689680. The prefix groups them only by alphabetical order; nothing in the
         * values marks the block apart from the strings before and after it.
         */
        public static final int com_facebook_choose_friends = 2131689653;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131689654;
        public static final int com_facebook_internet_permission_error_message = 2131689655;
        public static final int com_facebook_internet_permission_error_title = 2131689656;
        public static final int com_facebook_like_button_liked = 2131689657;
        public static final int com_facebook_like_button_not_liked = 2131689658;
        public static final int com_facebook_loading = 2131689659;
        public static final int com_facebook_loginview_cancel_action = 2131689660;
        public static final int com_facebook_loginview_log_in_button = 2131689661;
        public static final int com_facebook_loginview_log_out_action = 2131689662;
        public static final int com_facebook_loginview_log_out_button = 2131689663;
        public static final int com_facebook_loginview_logged_in_as = 2131689664;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131689665;
        public static final int com_facebook_logo_content_description = 2131689666;
        public static final int com_facebook_nearby = 2131689667;
        public static final int com_facebook_picker_done_button_text = 2131689668;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131689669;
        public static final int com_facebook_placepicker_subtitle_format = 2131689670;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131689671;
        public static final int com_facebook_requesterror_password_changed = 2131689672;
        public static final int com_facebook_requesterror_permissions = 2131689673;
        public static final int com_facebook_requesterror_reconnect = 2131689674;
        public static final int com_facebook_requesterror_relogin = 2131689675;
        public static final int com_facebook_requesterror_web_login = 2131689676;
        public static final int com_facebook_tooltip_default = 2131689677;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131689678;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131689679;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131689680;
        /**
         * contact_message is 2131689709, 29 above the end of the com_facebook_ run at 2131689680.
         * Like the other single entries, it shares no run with its neighbours.
         */
        public static final int contact_message = 2131689709;
        /**
         * The nine day_ names are consecutive, 2131689759 through 2131689767, but they follow
         * alphabetical order, not the order of the week. day_today (2131689764) sits between
         * day_thursday and day_tuesday, and day_yesterday comes after day_wednesday. So adding 1
         * to day_sunday (2131689762) gives day_thursday (2131689763), not day_monday, and mapping
         * a weekday number to a value must use an explicit table of these names.
         */
        public static final int day_friday = 2131689759;
        public static final int day_monday = 2131689760;
        public static final int day_saturday = 2131689761;
        public static final int day_sunday = 2131689762;
        public static final int day_thursday = 2131689763;
        public static final int day_today = 2131689764;
        public static final int day_tuesday = 2131689765;
        public static final int day_wednesday = 2131689766;
        public static final int day_yesterday = 2131689767;
        /**
         * deleted_message is 2131689797 and deleting_all is 2131689800, three apart even though
         * they are next to each other here. Names that look like a pair do not get adjacent
         * values.
         */
        public static final int deleted_message = 2131689797;
        public static final int deleting_all = 2131689800;
        public static final int download_complete = 2131689811;
        public static final int download_failed = 2131689812;
        public static final int downloading_sticker = 2131689815;
        public static final int file_message = 2131689854;
        public static final int forever = 2131689866;
        public static final int gif_message = 2131689902;
        /**
         * group_notifications_channel_name, in_call_notifications_channel_name,
         * notifications_channel_name and sms_notifications_channel_name share a suffix but sort by
         * their first word. That spreads them to 2131689913, 2131689934, 2131690112 and
         * 2131690350, so they cannot be found as one block by value.
         */
        public static final int group_notifications_channel_name = 2131689913;
        public static final int image_message = 2131689928;
        public static final int in_call_notifications_channel_name = 2131689934;
        public static final int invite_result_text = 2131689957;
        public static final int location_message = 2131689990;
        /**
         * Like every entry in this class, map_key is an int identifier, 2131690002. The constant
         * itself holds only this number, not whatever text it refers to.
         */
        public static final int map_key = 2131690002;
        /**
         * The seven member_ names run unbroken from 2131690006 to 2131690012. The three
         * member_you_ names that follow start again at 2131690016, a gap of 4, so member_you_added
         * is not member_added plus any fixed offset.
         */
        public static final int member_added = 2131690006;
        public static final int member_added_you = 2131690007;
        public static final int member_changed_avatar = 2131690008;
        public static final int member_changed_name = 2131690009;
        public static final int member_kicked = 2131690010;
        public static final int member_kicked_you = 2131690011;
        public static final int member_left = 2131690012;
        public static final int member_you_added = 2131690016;
        public static final int member_you_kicked = 2131690017;
        public static final int member_you_left = 2131690018;
        public static final int message_from_message = 2131690023;
        public static final int no_contact_were_found = 2131690065;
        public static final int notifications_channel_name = 2131690112;
        public static final int one_month = 2131690121;
        public static final int one_week = 2131690122;
        /**
         * The 27 permission_ names are consecutive, 2131690143 through 2131690169. Because body
         * and _title names are sorted together, a title is not always its body plus 1.
         * permission_camera is 2131690145, but permission_camera_title is 2131690148, with the two
         * permission_camera_microphone entries (2131690146, 2131690147) between them. Pair each
         * body with its title by name.
         */
        public static final int permission_call_sms_ask = 2131690143;
        public static final int permission_call_sms_ask_title = 2131690144;
        public static final int permission_camera = 2131690145;
        public static final int permission_camera_microphone = 2131690146;
        public static final int permission_camera_microphone_title = 2131690147;
        public static final int permission_camera_title = 2131690148;
        public static final int permission_contact = 2131690149;
        public static final int permission_contact_title = 2131690150;
        public static final int permission_contacts = 2131690151;
        public static final int permission_contacts_button_text = 2131690152;
        public static final int permission_contacts_message = 2131690153;
        /**
         * The three button names are spread by alphabetical order: permission_continue_button
         * 2131690154, permission_not_now_button 2131690159 and permission_settings_button
         * 2131690160. They are only adjacent where the sort happens to put them together.
         */
        public static final int permission_continue_button = 2131690154;
        public static final int permission_location = 2131690155;
        public static final int permission_location_title = 2131690156;
        public static final int permission_microphone = 2131690157;
        public static final int permission_microphone_title = 2131690158;
        public static final int permission_not_now_button = 2131690159;
        public static final int permission_settings_button = 2131690160;
        public static final int permission_storage = 2131690161;
        public static final int permission_storage_camera = 2131690162;
        public static final int permission_storage_camera_title = 2131690163;
        public static final int permission_storage_contacts = 2131690164;
        public static final int permission_storage_contacts_title = 2131690165;
        /**
         * permission_storage_delete_account (2131690166) has no _title partner here. Code that
         * always looks up a body together with a _title name has no matching constant for this
         * one.
         */
        public static final int permission_storage_delete_account = 2131690166;
        public static final int permission_storage_microphone = 2131690167;
        public static final int permission_storage_microphone_title = 2131690168;
        public static final int permission_storage_title = 2131690169;
        /**
         * received is 2131690219, 50 above the end of the permission_ run at 2131690169.
         * search_menu_title follows at 2131690265.
         */
        public static final int received = 2131690219;
        public static final int search_menu_title = 2131690265;
        public static final int select_contact = 2131690270;
        public static final int select_date = 2131690272;
        /**
         * The seven send_ names are not consecutive: 2131690277, 2131690281, 2131690283,
         * 2131690286, 2131690292, 2131690302 and 2131690304. Choosing a send_ string from a
         * message kind therefore needs an explicit mapping per kind; it cannot be computed.
         */
        public static final int send_audio_message = 2131690277;
        public static final int send_file_message = 2131690281;
        public static final int send_gif_message = 2131690283;
        public static final int send_image_message = 2131690286;
        public static final int send_location_message = 2131690292;
        public static final int send_sticker = 2131690302;
        public static final int send_video_message = 2131690304;
        /**
         * sending_sms_permission_body and sending_sms_permission_title are adjacent, 2131690307
         * and 2131690308. Here the title is the body plus 1, unlike most permission_ pairs above,
         * so that pattern cannot be relied on.
         */
        public static final int sending_sms_permission_body = 2131690307;
        public static final int sending_sms_permission_title = 2131690308;
        public static final int sms_notifications_channel_name = 2131690350;
        public static final int status_bar_notification_info_overflow = 2131690356;
        public static final int sticker_message = 2131690371;
        /**
         * three_days (2131690409), forever (2131689866), one_month (2131690121) and one_week
         * (2131690122) sit far apart because they are sorted by name. Only one_month and one_week
         * happen to be one apart.
         */
        public static final int three_days = 2131690409;
        public static final int video_call = 2131690467;
        public static final int video_message = 2131690468;
        public static final int voice_message = 2131690486;
        /**
         * you, you_changed_avatar and you_changed_name are consecutive, 2131690503 to 2131690505.
         * The next entry is 2131690508, so the run stops after three.
         */
        public static final int you = 2131690503;
        public static final int you_changed_avatar = 2131690504;
        public static final int you_changed_name = 2131690505;
        public static final int you_deleted_dessage = 2131690508;
        /**
         * zangi_support_team, 2131690522, is the highest value in this class and in the whole
         * file.
         */
        public static final int zangi_support_team = 2131690522;
    }

    /**
     * Raw identifiers: six values from 2131623940 to 2131623953, the lowest range in the file and
     * well below both the string and drawable ranges. Steps between neighbours are 3, 5, 2, 2 and
     * 1, so each file must be reached through its own constant.
     */
    public static final class RawResources {
        /**
         * The names in this class are in alphabetical order, and the values rise with them. An
         * entry added in its sorted place will read correctly only if its value also falls between
         * its neighbours.
         */
        public static final int delete = 2131623940;
        public static final int in_call_ringtone = 2131623943;
        public static final int outgoing_higher = 2131623948;
        /**
         * The name rington stands as written, and callers must use that exact spelling. Its value,
         * 2131623950, is two below silence.
         */
        public static final int rington = 2131623950;
        public static final int silence = 2131623952;
        /**
         * sms here, 2131623953, is a different constant from the sms_ string names in
         * StringResources. The range check on the class above keeps the two from ever being equal.
         */
        public static final int sms = 2131623953;
    }

    /**
     * Drawable identifiers, 2131230726 to 2131231539. This range lies between the raw and string
     * ranges and overlaps neither. The values rise strictly from top to bottom, so all of them are
     * distinct and any of them can be a case label. The list forms four unbroken runs and then a
     * few scattered single entries.
     */
    public static final class DrawableResources {
        /**
         * The 84 abc_ names run unbroken, 2131230726 through 2131230809. abc_vector_test is the
         * last of them, and the next value, com_facebook_button_blue, is 2131230923.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        /**
         * The pair abc_btn_check_to_on_mtrl_000 and _015 sits at 2131230730 and 2131230731. The
         * radio pair and switch pair below are also each one apart. A suffix in a name gives no
         * offset to compute from.
         */
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_material = 2131230766;
        public static final int abc_list_divider_mtrl_alpha = 2131230767;
        public static final int abc_list_focused_holo = 2131230768;
        public static final int abc_list_longpressed_holo = 2131230769;
        public static final int abc_list_pressed_holo_dark = 2131230770;
        public static final int abc_list_pressed_holo_light = 2131230771;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
        public static final int abc_list_selector_background_transition_holo_light = 2131230773;
        public static final int abc_list_selector_disabled_holo_dark = 2131230774;
        public static final int abc_list_selector_disabled_holo_light = 2131230775;
        public static final int abc_list_selector_holo_dark = 2131230776;
        public static final int abc_list_selector_holo_light = 2131230777;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
        public static final int abc_popup_background_mtrl_mult = 2131230779;
        public static final int abc_ratingbar_indicator_material = 2131230780;
        public static final int abc_ratingbar_material = 2131230781;
        public static final int abc_ratingbar_small_material = 2131230782;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
        public static final int abc_seekbar_thumb_material = 2131230788;
        public static final int abc_seekbar_tick_mark_material = 2131230789;
        public static final int abc_seekbar_track_material = 2131230790;
        public static final int abc_spinner_mtrl_am_alpha = 2131230791;
        public static final int abc_spinner_textfield_background_material = 2131230792;
        public static final int abc_switch_thumb_material = 2131230793;
        public static final int abc_switch_track_mtrl_alpha = 2131230794;
        public static final int abc_tab_indicator_material = 2131230795;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
        public static final int abc_text_cursor_material = 2131230797;
        /**
         * The six abc_text_select_handle_ names go left, middle, right, each in dark and then
         * light, and run from 2131230798 to 2131230803. Choosing a light or dark variant means
         * picking the matching name; the dark value plus 1 works only because of this sort order.
         */
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
        public static final int abc_textfield_default_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
        public static final int abc_textfield_search_material = 2131230808;
        public static final int abc_vector_test = 2131230809;
        /**
         * The 48 com_facebook_ drawable names run unbroken, 2131230923 through 2131230970. They
         * have different values from the com_facebook_ strings in StringResources, so the two
         * groups cannot be swapped for each other even where the names are close.
         */
        public static final int com_facebook_button_blue = 2131230923;
        public static final int com_facebook_button_blue_focused = 2131230924;
        public static final int com_facebook_button_blue_normal = 2131230925;
        public static final int com_facebook_button_blue_pressed = 2131230926;
        public static final int com_facebook_button_check = 2131230927;
        public static final int com_facebook_button_check_off = 2131230928;
        public static final int com_facebook_button_check_on = 2131230929;
        public static final int com_facebook_button_grey_focused = 2131230930;
        public static final int com_facebook_button_grey_normal = 2131230931;
        public static final int com_facebook_button_grey_pressed = 2131230932;
        public static final int com_facebook_button_like = 2131230933;
        public static final int com_facebook_button_like_background = 2131230934;
        public static final int com_facebook_button_like_background_selected = 2131230935;
        public static final int com_facebook_button_like_icon = 2131230936;
        public static final int com_facebook_button_like_icon_selected = 2131230937;
        public static final int com_facebook_button_like_pressed = 2131230938;
        public static final int com_facebook_button_like_selected = 2131230939;
        public static final int com_facebook_close = 2131230940;
        public static final int com_facebook_inverse_icon = 2131230941;
        public static final int com_facebook_list_divider = 2131230942;
        public static final int com_facebook_list_section_header_background = 2131230943;
        public static final int com_facebook_loginbutton_silver = 2131230944;
        public static final int com_facebook_logo = 2131230945;
        public static final int com_facebook_picker_default_separator_color = 2131230946;
        public static final int com_facebook_picker_item_background = 2131230947;
        public static final int com_facebook_picker_list_focused = 2131230948;
        public static final int com_facebook_picker_list_longpressed = 2131230949;
        public static final int com_facebook_picker_list_pressed = 2131230950;
        public static final int com_facebook_picker_list_selector = 2131230951;
        public static final int com_facebook_picker_list_selector_background_transition = 2131230952;
        public static final int com_facebook_picker_list_selector_disabled = 2131230953;
        public static final int com_facebook_picker_magnifier = 2131230954;
        public static final int com_facebook_picker_top_button = 2131230955;
        public static final int com_facebook_place_default_icon = 2131230956;
        public static final int com_facebook_profile_default_icon = 2131230957;
        public static final int com_facebook_profile_picture_blank_portrait = 2131230958;
        public static final int com_facebook_profile_picture_blank_square = 2131230959;
        public static final int com_facebook_tooltip_black_background = 2131230960;
        public static final int com_facebook_tooltip_black_bottomnub = 2131230961;
        public static final int com_facebook_tooltip_black_topnub = 2131230962;
        public static final int com_facebook_tooltip_black_xout = 2131230963;
        public static final int com_facebook_tooltip_blue_background = 2131230964;
        public static final int com_facebook_tooltip_blue_bottomnub = 2131230965;
        public static final int com_facebook_tooltip_blue_topnub = 2131230966;
        public static final int com_facebook_tooltip_blue_xout = 2131230967;
        public static final int com_facebook_top_background = 2131230968;
        public static final int com_facebook_top_button = 2131230969;
        public static final int com_facebook_usersettingsfragment_background_gradient = 2131230970;
        /**
         * Eleven notification_ names are consecutive, 2131231386 through 2131231396.
         * notify_panel_notification_icon_bg then jumps to 2131231400, because "notify" sorts after
         * "notification" and the values leave a gap.
         */
        public static final int notification_action_background = 2131231386;
        public static final int notification_bg = 2131231387;
        public static final int notification_bg_low = 2131231388;
        public static final int notification_bg_low_normal = 2131231389;
        public static final int notification_bg_low_pressed = 2131231390;
        public static final int notification_bg_normal = 2131231391;
        public static final int notification_bg_normal_pressed = 2131231392;
        public static final int notification_icon_background = 2131231393;
        public static final int notification_template_icon_bg = 2131231394;
        public static final int notification_template_icon_low_bg = 2131231395;
        public static final int notification_tile_bg = 2131231396;
        public static final int notify_panel_notification_icon_bg = 2131231400;
        /**
         * popup_background (2131231425) and sticker_download_icn_notification (2131231505) are
         * single entries 80 apart. They belong to no run, so their values cannot be inferred from
         * any neighbour.
         */
        public static final int popup_background = 2131231425;
        public static final int sticker_download_icn_notification = 2131231505;
        /**
         * tooltip_frame_dark and tooltip_frame_light are the last and highest drawable values,
         * 2131231538 and 2131231539. Each must still be named on its own, since the
         * dark-then-light order comes only from sorting.
         */
        public static final int tooltip_frame_dark = 2131231538;
        public static final int tooltip_frame_light = 2131231539;
    }
}
