package com.valnevo.quick.actions;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int add = 0x7f080060;
        public static int alarm = 0x7f080064;
        public static int audio = 0x7f080097;
        public static int bookmark = 0x7f080098;
        public static int capture_photo = 0x7f0800a1;
        public static int capture_video = 0x7f0800a2;
        public static int cloud = 0x7f0800a3;
        public static int compose = 0x7f0800ce;
        public static int confirmation = 0x7f0800cf;
        public static int contact = 0x7f0800d0;
        public static int date = 0x7f0800d1;
        public static int favorite = 0x7f080122;
        public static int home = 0x7f080125;
        public static int invitation = 0x7f08013e;
        public static int location = 0x7f08013f;
        public static int love = 0x7f080140;
        public static int mail = 0x7f080141;
        public static int mark_location = 0x7f080142;
        public static int message = 0x7f080143;
        public static int pause = 0x7f080160;
        public static int play = 0x7f080161;
        public static int prohibit = 0x7f080163;
        public static int search = 0x7f080164;
        public static int share = 0x7f080165;
        public static int shuffle = 0x7f080166;
        public static int task = 0x7f080167;
        public static int task_completed = 0x7f080168;
        public static int time = 0x7f080169;
        public static int update = 0x7f0801c5;
    }
}
