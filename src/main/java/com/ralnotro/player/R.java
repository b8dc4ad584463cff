package com.ralnotro.player;

public final class R {

    public static final class anim {
        public static final int fast_fade_in = 2130968576;
        public static final int fast_fade_out = 2130968577;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int appwidget_focused = 2131230721;
        public static final int appwidget_pressed = 2131230720;
        public static final int google_window_background = 2131230722;
    }

    public static final class drawable {
        public static final int ab_solid_template = 2130837504;
        public static final int appwidget_background_dark = 2130837505;
        public static final int appwidget_background_light = 2130837506;
        public static final int appwidget_button = 2130837507;
        public static final int appwidget_clickable = 2130837508;
        public static final int appwidget_divider_dark = 2130837509;
        public static final int appwidget_divider_light = 2130837510;
        public static final int appwidget_large_preview = 2130837511;
        public static final int appwidget_normal_preview = 2130837512;
        public static final int appwidget_padding = 2130837513;
        public static final int appwidget_small_preview = 2130837514;
        public static final int appwidget_stroke_dark = 2130837515;
        public static final int appwidget_stroke_light = 2130837516;
        public static final int background = 2130837517;
        public static final int ic_action_add_to_queue_dark = 2130837518;
        public static final int ic_action_add_to_queue_light = 2130837519;
        public static final int ic_action_next_dark = 2130837520;
        public static final int ic_action_next_light = 2130837521;
        public static final int ic_action_pause_dark = 2130837522;
        public static final int ic_action_pause_light = 2130837523;
        public static final int ic_action_play_dark = 2130837524;
        public static final int ic_action_play_light = 2130837525;
        public static final int ic_action_previous_dark = 2130837526;
        public static final int ic_action_previous_light = 2130837527;
        public static final int ic_action_remove_dark = 2130837528;
        public static final int ic_action_remove_light = 2130837529;
        public static final int ic_action_repeat_all = 2130837530;
        public static final int ic_action_repeat_dark = 2130837531;
        public static final int ic_action_repeat_light = 2130837532;
        public static final int ic_action_repeat_one = 2130837533;
        public static final int ic_action_save_dark = 2130837534;
        public static final int ic_action_save_light = 2130837535;
        public static final int ic_action_search_dark = 2130837536;
        public static final int ic_action_search_light = 2130837537;
        public static final int ic_action_shuffle_dark = 2130837538;
        public static final int ic_action_shuffle_light = 2130837539;
        public static final int ic_action_shuffle_on = 2130837540;
        public static final int ic_launcher = 2130837541;
        public static final int ic_launcher_solid = 2130837542;
        public static final int ic_navigation_folder_dark = 2130837543;
        public static final int ic_navigation_folder_light = 2130837544;
        public static final int ic_navigation_music_dark = 2130837545;
        public static final int ic_navigation_music_light = 2130837546;
        public static final int ic_notification = 2130837547;
        public static final int playlist_position = 2130837548;
        public static final int seeker_thumb = 2130837549;
        public static final int tile_background = 2130837550;
    }

    public static final class id {
        public static final int button1 = 2131361795;
        public static final int button2 = 2131361796;
        public static final int button3 = 2131361797;
        public static final int button4 = 2131361798;
        public static final int button5 = 2131361799;
        public static final int player_art = 2131361792;
        public static final int player_artist = 2131361794;
        public static final int player_time_current = 2131361800;
        public static final int player_time_total = 2131361801;
        public static final int player_track = 2131361793;
    }

    public static final class layout {
        public static final int appwidget_dark_large = 2130903040;
        public static final int appwidget_dark_normal = 2130903041;
        public static final int appwidget_dark_small = 2130903042;
        public static final int appwidget_light_large = 2130903043;
        public static final int appwidget_light_normal = 2130903044;
        public static final int appwidget_light_small = 2130903045;
        public static final int audio_player = 2130903046;
        public static final int audio_player_land = 2130903047;
        public static final int audio_player_large = 2130903048;
        public static final int gridview_items_classic = 2130903049;
        public static final int gridview_items_gpm = 2130903050;
        public static final int listview_items = 2130903051;
        public static final int listview_items_album = 2130903052;
        public static final int listview_items_folders = 2130903053;
        public static final int listview_items_simple = 2130903054;
        public static final int listview_items_sort = 2130903055;
        public static final int notification = 2130903056;
        public static final int notification_expanded = 2130903057;
    }

    public static final class plurals {
        public static final int plurals_albums = 2131165184;
        public static final int plurals_tracks = 2131165185;
        public static final int plurals_tracksadded = 2131165186;
    }

    public static final class string {
        public static final int appwidget_large = 2131099653;
        public static final int appwidget_normal = 2131099652;
        public static final int appwidget_small = 2131099651;
        public static final int caption = 2131099648;
        public static final int caption_nowplaying = 2131099650;
        public static final int caption_player = 2131099649;
        public static final int menu_addplaylist = 2131099661;
        public static final int menu_deleteplaylist = 2131099663;
        public static final int menu_eqalizer = 2131099656;
        public static final int menu_makeroot = 2131099664;
        public static final int menu_playall = 2131099660;
        public static final int menu_removedata = 2131099666;
        public static final int menu_removefromplaylist = 2131099665;
        public static final int menu_renameplaylist = 2131099662;
        public static final int menu_save = 2131099658;
        public static final int menu_search = 2131099667;
        public static final int menu_select = 2131099654;
        public static final int menu_settings = 2131099657;
        public static final int menu_share = 2131099659;
        public static final int menu_shuffleall = 2131099655;
        public static final int player_next = 2131099676;
        public static final int player_pause = 2131099669;
        public static final int player_play = 2131099668;
        public static final int player_previous = 2131099675;
        public static final int player_repeat_all = 2131099671;
        public static final int player_repeat_off = 2131099672;
        public static final int player_repeat_one = 2131099670;
        public static final int player_shuffle_off = 2131099673;
        public static final int player_shuffle_on = 2131099674;
        public static final int settings_category_covers = 2131099708;
        public static final int settings_category_general = 2131099707;
        public static final int settings_category_lockscreen = 2131099712;
        public static final int settings_category_notification = 2131099713;
        public static final int settings_category_pages = 2131099709;
        public static final int settings_category_playback = 2131099710;
        public static final int settings_category_stdlists = 2131099711;
        public static final int settings_category_widget = 2131099714;
        public static final int settings_header_additional = 2131099706;
        public static final int settings_header_appearance = 2131099702;
        public static final int settings_header_covers = 2131099704;
        public static final int settings_header_external = 2131099705;
        public static final int settings_header_handling = 2131099703;
        public static final int settings_header_interface = 2131099701;
        public static final int settings_preference_about = 2131099785;
        public static final int settings_preference_about_description = 2131099786;
        public static final int settings_preference_albumsliststyle = 2131099725;
        public static final int settings_preference_albumsliststyle_description = 2131099726;
        public static final int settings_preference_albumsliststyle_text_0 = 2131099727;
        public static final int settings_preference_albumsliststyle_text_1 = 2131099728;
        public static final int settings_preference_albumsliststyle_text_2 = 2131099729;
        public static final int settings_preference_albumsliststyle_text_3 = 2131099730;
        public static final int settings_preference_albumsliststyle_text_4 = 2131099731;
        public static final int settings_preference_appwidgetstyle = 2131099775;
        public static final int settings_preference_appwidgetstyle_description = 2131099776;
        public static final int settings_preference_appwidgettransparency = 2131099777;
        public static final int settings_preference_appwidgettransparency_description = 2131099778;
        public static final int settings_preference_autoplayback = 2131099740;
        public static final int settings_preference_autoplayback_description = 2131099741;
        public static final int settings_preference_cachealbums = 2131099754;
        public static final int settings_preference_cachealbums_description = 2131099755;
        public static final int settings_preference_cropalbumart = 2131099723;
        public static final int settings_preference_cropalbumart_description = 2131099724;
        public static final int settings_preference_cuepretreatment = 2131099745;
        public static final int settings_preference_cuepretreatment_description = 2131099746;
        public static final int settings_preference_cuepretreatment_text_0 = 2131099747;
        public static final int settings_preference_cuepretreatment_text_1 = 2131099748;
        public static final int settings_preference_cuepretreatment_text_2 = 2131099749;
        public static final int settings_preference_defaultcharset = 2131099742;
        public static final int settings_preference_defaultcharset_description = 2131099743;
        public static final int settings_preference_defaultcharset_text0 = 2131099744;
        public static final int settings_preference_defaultpage = 2131099734;
        public static final int settings_preference_defaultpage_description = 2131099735;
        public static final int settings_preference_displaytabs = 2131099732;
        public static final int settings_preference_displaytabs_description = 2131099733;
        public static final int settings_preference_donation = 2131099783;
        public static final int settings_preference_donation_description = 2131099784;
        public static final int settings_preference_downloadart = 2131099752;
        public static final int settings_preference_downloadart_description = 2131099753;
        public static final int settings_preference_feedback = 2131099779;
        public static final int settings_preference_feedback_description = 2131099780;
        public static final int settings_preference_findart = 2131099750;
        public static final int settings_preference_findart_description = 2131099751;
        public static final int settings_preference_localization = 2131099781;
        public static final int settings_preference_localization_description = 2131099782;
        public static final int settings_preference_lockscreenshow = 2131099756;
        public static final int settings_preference_lockscreenshow_description = 2131099757;
        public static final int settings_preference_lockscreenshowinfo = 2131099758;
        public static final int settings_preference_lockscreenshowinfo_description = 2131099759;
        public static final int settings_preference_lockscreenshowinfo_text_0 = 2131099760;
        public static final int settings_preference_lockscreenshowinfo_text_1 = 2131099761;
        public static final int settings_preference_lockscreenshowinfo_text_2 = 2131099762;
        public static final int settings_preference_notificationpriority = 2131099768;
        public static final int settings_preference_notificationpriority_description = 2131099769;
        public static final int settings_preference_notificationpriority_text_0 = 2131099770;
        public static final int settings_preference_notificationpriority_text_1 = 2131099771;
        public static final int settings_preference_notificationpriority_text_2 = 2131099772;
        public static final int settings_preference_notificationpriority_text_3 = 2131099773;
        public static final int settings_preference_notificationpriority_text_4 = 2131099774;
        public static final int settings_preference_notificationshowinfo = 2131099763;
        public static final int settings_preference_notificationshowinfo_description = 2131099764;
        public static final int settings_preference_notificationshowinfo_text_0 = 2131099765;
        public static final int settings_preference_notificationshowinfo_text_1 = 2131099766;
        public static final int settings_preference_notificationshowinfo_text_2 = 2131099767;
        public static final int settings_preference_rootdir = 2131099736;
        public static final int settings_preference_rootdir_description = 2131099737;
        public static final int settings_preference_simpleactionbar = 2131099721;
        public static final int settings_preference_simpleactionbar_description = 2131099722;
        public static final int settings_preference_stoponcall = 2131099738;
        public static final int settings_preference_stoponcall_description = 2131099739;
        public static final int settings_preference_theme = 2131099715;
        public static final int settings_preference_themebackground = 2131099716;
        public static final int settings_preference_themebackground_text_0 = 2131099717;
        public static final int settings_preference_themebackground_text_1 = 2131099718;
        public static final int settings_preference_themecolor = 2131099720;
        public static final int settings_preference_themelight = 2131099719;
        public static final int tab_albums = 2131099698;
        public static final int tab_artists = 2131099697;
        public static final int tab_folders = 2131099700;
        public static final int tab_genres = 2131099696;
        public static final int tab_playlists = 2131099695;
        public static final int tab_tracks = 2131099699;
        public static final int text_building = 2131099685;
        public static final int text_dataempty = 2131099684;
        public static final int text_donationsuccess = 2131099693;
        public static final int text_error = 2131099679;
        public static final int text_exit = 2131099686;
        public static final int text_filtermusic = 2131099691;
        public static final int text_makelocal = 2131099689;
        public static final int text_makerootinfo = 2131099683;
        public static final int text_new_playlist = 2131099681;
        public static final int text_new_playlist_name_template = 2131099682;
        public static final int text_playlistsglobal = 2131099688;
        public static final int text_playlistslocal = 2131099687;
        public static final int text_queue = 2131099678;
        public static final int text_removeconfirm = 2131099690;
        public static final int text_searchmusic = 2131099692;
        public static final int text_selected = 2131099694;
        public static final int text_unknown = 2131099677;
        public static final int text_value = 2131099680;
    }

    public static final class style {
        public static final int Theme = 2131296256;
        public static final int Theme_Google = 2131296258;
        public static final int Theme_Google_ActionBar = 2131296259;
        public static final int Theme_Light = 2131296257;
    }

    public static final class xml {
        public static final int appwidget_large_provider = 2131034112;
        public static final int appwidget_normal_provider = 2131034113;
        public static final int appwidget_small_provider = 2131034114;
    }
}
