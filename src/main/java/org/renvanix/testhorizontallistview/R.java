package org.renvanix.testhorizontallistview;

public final class R {
	public static final class drawable {
		public static final int image_background = 0x7f0200d1;
		public static final int nanhuaijin_biguan = 0x7f020104;
		public static final int nanhuaijin_faxiang = 0x7f020105;
		public static final int nanhuaijin_miss = 0x7f020106;
		public static final int nanhuaijin_school = 0x7f020107;
		public static final int nanhuaijin_zhuangyan = 0x7f020108;
		public static final int ic_launcher = 0x7f0200c7;
		public static final int selector_item_background = 0x7f02015c;
		public static final int selector_imageview_background = 0x7f02015b;
		public static final int nanhuaijin = 0x7f020103;
		
	}

	public static final class string {
		public static final int action_settings = 0x7f08006f;
		public static final int app_name = 0x7f08006e;
		public static final int hello_world = 0x7f080070;
		
	}

	public static final class id {
		public static final int action_settings = 0x7f0d01f1;
		public static final int text_list_item = 0x7f0d00b0;
		public static final int img_list_item = 0x7f0d00af;
		
	}

	public static final class menu {
		public static final int main = 0x7f0c0002;
		
	}

	public static final class layout {
		public static final int activity_main = 0x7f030003;
		public static final int horizontal_list_item = 0x7f03002c;
		
	}

	public static final class style {
		public static final int AppTheme = 0x7f060014;
		public static final int AppBaseTheme = 0x7f060013;
		
	}

	public static final class dimen {
		public static final int thumnail_default_height = 0x7f090006;
		public static final int thumnail_default_width = 0x7f090005;
		public static final int activity_horizontal_margin = 0x7f090003;
		public static final int activity_vertical_margin = 0x7f090004;
		
	}

}
