package com.veldavik.mobile.blue;

public final class R {
	public static final class drawable {
		public static final int ic_launcher=0x7f020140;
	}
	
	public static final class string {
		public static final int app_name=0x7f08008e;
		public static final int transit_blue_not_supported=0x7f080366;
		public static final int transit_blue_scan_failure=0x7f080367;
		public static final int transit_blue_scan_success=0x7f080368;
		public static final int transit_blue_scanning=0x7f080369;
		public static final int transit_blue_stop_scanning=0x7f08036a;
	}
}
