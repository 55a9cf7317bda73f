package com.zenrevia.mansion;

public final class R {
	private R() {}
	public static final class string {
		private string() {}
		public static int game_view_content_description = 0x7f1200b9;
		public static int app_name = 0x7f120033;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int app_icon = 0x7f0f0000;
		public static int app_icon_round = 0x7f0f0001;
	}
	public static final class drawable {
		private drawable() {}

		public static int app_banner = 0x7f080065;
		public static int unity_static_splash = 0x7f0801c4;
	}
}
