package com.syvizo.hiltonform;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165330;
        private drawable() {}
    }
    public static final class id {
        public static int action_exit = 2131230782;
        public static int action_reload = 2131230789;
        public static int action_settings = 2131230790;
        public static int cloudHint = 2131230850;
        public static int connectionSettingsButton = 2131230854;
        public static int discoverButton = 2131230889;
        public static int discoveredList = 2131230890;
        public static int discoveryStatus = 2131230891;
        public static int errorPanel = 2131230916;
        public static int errorText = 2131230917;
        public static int hostInput = 2131230957;
        public static int localFields = 2131230985;
        public static int modeCloud = 2131231016;
        public static int modeGroup = 2131231017;
        public static int modeLocal = 2131231018;
        public static int portInput = 2131231111;
        public static int progressBar = 2131231115;
        public static int retryButton = 2131231124;
        public static int saveButton = 2131231132;
        public static int testButton = 2131231211;
        public static int webView = 2131231264;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        private layout() {}
    }
    public static final class menu {
        public static int main_menu = 2131558400;
        private menu() {}
    }
    public static final class plurals {
        public static int desks_found = 2131623936;
        private plurals() {}
    }
    public static final class raw {
        public static int easyreg_lan_ca = 2131689472;
        private raw() {}
    }
    public static final class string {
        public static int app_name = 2131755036;
        public static int cloud_mode_hint = 2131755060;
        public static int connection_mode_label = 2131755061;
        public static int default_host_hint = 2131755062;
        public static int default_secure_port = 2131755063;
        public static int discover_desks = 2131755064;
        public static int discovering_desks = 2131755065;
        public static int error_connection = 2131755067;
        public static int error_secure_connection = 2131755069;
        public static int exit_session = 2131755070;
        public static int host_label = 2131755075;
        public static int mode_cloud = 2131755124;
        public static int mode_local = 2131755125;
        public static int no_desks_found = 2131755200;
        public static int port_label = 2131755206;
        public static int reload = 2131755207;
        public static int retry = 2131755208;
        public static int save_settings = 2131755209;
        public static int secure_desk_selected = 2131755214;
        public static int settings_hint = 2131755215;
        public static int settings_intro = 2131755216;
        public static int settings_saved = 2131755217;
        public static int settings_title = 2131755218;
        public static int test_connection = 2131755222;
        public static int test_failed = 2131755223;
        public static int test_ok = 2131755224;
        public static int use_desk = 2131755225;
        private string() {}
    }
    public static final class style {
        public static int Theme_HiltonForm = 2131821229;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int network_security_config = 2131951622;
        private xml() {}
    }
}
