package com.elteren.netmonitor;

public final class R {
    public static final class raw {
        public static final int phone = 0x7f020000;
    }

    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int icon   = 0x7f010001;
    }
}
