package com.ralrono.mystore;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int background = 2131165263;
        public static int icon = 2131165272;
    }

    public static final class id {
        private id() {
        }

        public static int mybrowser = 2131230821;
    }

    public static final class layout {
        private layout() {
        }

        public static int main = 2131427357;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492892;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131689472;
    }
}
