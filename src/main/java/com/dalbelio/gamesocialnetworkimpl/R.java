package com.dalbelio.gamesocialnetworkimpl;

public final class R {

    public static final class string {
        public static int app_misconfigured = 2131623967;
        public static int game_service_app_id = 2131624068;
        public static int gamehelper_app_misconfigured = 2131624069;
        public static int gamehelper_license_failed = 2131624070;
        public static int gamehelper_sign_in_failed = 2131624071;
        public static int gamehelper_unknown_error = 2131624072;
        public static int license_failed = 2131624088;
        public static int sign_in_failed = 2131624174;
        public static int unknown_error = 2131624180;

        private string() {
        }
    }

    private R() {
    }
}
