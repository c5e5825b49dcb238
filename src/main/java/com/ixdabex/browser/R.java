package com.ixdabex.browser;

/**
 * Resource identifiers for the app's resources.
 */
public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int webView = 0x7f0801ee;
        public static int pageLoadingBar = 0x7f08014e;
        public static int addressBar = 0x7f080045;
        public static int btnBack = 0x7f08005d;
        public static int btnForward = 0x7f080060;
        public static int btnRefresh = 0x7f080064;
        public static int backButton = 0x7f080053;
        public static int clearButton = 0x7f080076;
        public static int btnTabs = 0x7f080068;
        public static int btnDone = 0x7f08005f;
        public static int tabsSheetTitle = 0x7f0801b0;
        public static int addBookmarkButton = 0x7f080044;
        public static int btnPause = 0x7f080063;
        public static int btnResume = 0x7f080065;
        public static int btnDelete = 0x7f08005e;
        public static int downloadMeta = 0x7f08009c;
        public static int downloadProgress = 0x7f08009d;
        public static int downloadTitle = 0x7f08009e;
        public static int emptyText = 0x7f0800b0;
        public static int historyButton = 0x7f0800d3;
        public static int downloadsButton = 0x7f08009f;
        public static int dohStatus = 0x7f08009b;
        public static int echStatus = 0x7f0800aa;
        public static int recordsTitle = 0x7f080163;
        public static int recordsList = 0x7f080162;
        public static int swipeRefresh = 0x7f0801a6;
        public static int languageSpinner = 0x7f0800e6;
        public static int btnRetry = 0x7f080066;
        public static int settingsSheetTitle = 0x7f080185;
        public static int tabsScroll = 0x7f0801af;
        public static int tabsContainer = 0x7f0801ae;
        public static int providerSpinner = 0x7f08015f;
        public static int saveButton = 0x7f08016d;
        public static int openSettings = 0x7f08013c;
        public static int bookmarksButton = 0x7f080059;
        public static int btnNewTab = 0x7f080061;
        public static int btnOpen = 0x7f080062;
        public static int btnAddressRefresh = 0x7f08005c;
        public static int btnSettingsDone = 0x7f080067;
        public static int tabTitle = 0x7f0801ad;
        public static int tabSubtitle = 0x7f0801ac;
        public static int tabCardClickArea = 0x7f0801a7;
        public static int tabCloseBtn = 0x7f0801a8;
        public static int tabEchBadge = 0x7f0801aa;
        public static int tabCountText = 0x7f0801a9;
        public static int mainRoot = 0x7f0800f1;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int activity_records = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;
        public static int activity_splash = 0x7f0b001f;
        public static int dialog_settings_sheet = 0x7f0b0030;
        public static int dialog_tabs_sheet = 0x7f0b0031;
        public static int item_download_task = 0x7f0b0034;
        public static int item_tab_card = 0x7f0b0035;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_settings_group = 0x7f07007a;
        public static int bg_settings_row = 0x7f07007b;
        public static int bg_tabs_sheet = 0x7f07007e;
        public static int bg_tab_card = 0x7f07007c;
        public static int bg_tab_counter = 0x7f07007d;
        public static int bg_address_bar = 0x7f070079;
        public static int ic_chevron_left = 0x7f070095;
        public static int ic_chevron_right = 0x7f070096;
        public static int ic_plus_minimal = 0x7f0700a6;
        public static int ic_refresh_minimal = 0x7f0700a7;
        public static int ic_close_minimal = 0x7f070099;
        public static int ic_ellipsis_horizontal = 0x7f07009b;
        public static int ic_bookmark_minimal = 0x7f07008e;
        public static int ic_bookmark_add_minimal = 0x7f07008d;
        public static int ic_history_minimal = 0x7f07009c;
        public static int ic_download_minimal = 0x7f07009a;
        public static int ic_launcher_foreground = 0x7f07009e;
        public static int ic_status_dot = 0x7f0700a9;
        public static int logo_daji = 0x7f0700ab;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}

        public static int bg = 0x7f050021;
        public static int surface = 0x7f050303;
        public static int surface_line = 0x7f050304;
        public static int ink = 0x7f050060;
        public static int launcher_icon_bg = 0x7f050061;
        public static int muted = 0x7f0502f0;
        public static int safe = 0x7f0502fd;
        public static int warn = 0x7f05030d;
        public static int splash_gray = 0x7f050302;
    }

    public static final class string {
        private string() {}

        public static int settings = 0x7f0f00d8;
        public static int no_data = 0x7f0f00c6;
        public static int download_action = 0x7f0f0040;
        public static int history = 0x7f0f0056;
        public static int downloads = 0x7f0f004d;
        public static int doh_resolver = 0x7f0f003d;
        public static int doh_temporarily_disabled = 0x7f0f003e;
        public static int download_started = 0x7f0f0046;
        public static int download_open_failed = 0x7f0f0045;
        public static int retry = 0x7f0f00d1;
        public static int done = 0x7f0f003f;
        public static int download_failed = 0x7f0f0043;
        public static int download_status_success = 0x7f0f004b;
        public static int download_status_pending = 0x7f0f0049;
        public static int download_status_failed = 0x7f0f0047;
        public static int download_filename_hint = 0x7f0f0044;
        public static int download_status_running = 0x7f0f004a;
        public static int download_status_unknown = 0x7f0f004c;
        public static int download_status_paused = 0x7f0f0048;
        public static int pause = 0x7f0f00ce;
        public static int no_page_to_bookmark = 0x7f0f00c7;
        public static int clear = 0x7f0f0037;
        public static int resume = 0x7f0f00d0;
        public static int clear_downloads = 0x7f0f0038;
        public static int clear_history = 0x7f0f0039;
        public static int add_bookmark = 0x7f0f001b;
        public static int app_name = 0x7f0f001e;
        public static int back = 0x7f0f0020;
        public static int address_hint = 0x7f0f001c;
        public static int bookmarks = 0x7f0f0025;
        public static int cancel = 0x7f0f0033;
        public static int http_fallback_continue = 0x7f0f0058;
        public static int continue_anyway = 0x7f0f003b;
        public static int block_http = 0x7f0f0021;
        public static int bookmark_removed = 0x7f0f0024;
        public static int delete = 0x7f0f003c;
        public static int download_confirm_title = 0x7f0f0042;
        public static int download_confirm_body = 0x7f0f0041;
        public static int ech_warning_title = 0x7f0f004f;
        public static int ech_warning_body = 0x7f0f004e;
        public static int http_fallback_title = 0x7f0f0059;
        public static int http_fallback_body = 0x7f0f0057;
        public static int no_clear_action = 0x7f0f00c5;
        public static int bookmark_exists = 0x7f0f0023;
        public static int bookmark_added = 0x7f0f0022;
        public static int open = 0x7f0f00c8;
        public static int language = 0x7f0f005c;
        public static int language_chinese = 0x7f0f005e;
        public static int new_tab = 0x7f0f00c4;
        public static int language_english = 0x7f0f005f;
        public static int save = 0x7f0f00d2;
        public static int refresh = 0x7f0f00cf;
        public static int language_auto = 0x7f0f005d;
        public static int saved = 0x7f0f00d3;
    }

    public static final class style {
        private style() {}

        public static int Theme_DajiBrowser = 0x7f100221;
        public static int Theme_DajiBrowser_Splash = 0x7f100222;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
    }
}
