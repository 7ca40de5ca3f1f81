package app.norvonia.core;

public final class R {
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0005;
        public static final int AppTheme=0x7f0e0007;
    }
    public static final class string {
        public static final int app_name=0x7f0d0027;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f08018b;
    }
    public static final class animator {
        public static final int backward_in = 0x7f020000;
        public static final int backward_out = 0x7f020001;
        public static final int downward_out = 0x7f020002;
        public static final int forward_in = 0x7f020003;
        public static final int forward_out = 0x7f020004;
        public static final int upward_in = 0x7f020005;
    }
}
