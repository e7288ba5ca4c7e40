package androidx.core;

public final class R {
	private R() {}
	
	public static final class attr
	{
		private attr() {}
		
		public final static int alpha=0x7f030003;
		public final static int font=0x7f03000c;
		public final static int fontProviderAuthority=0x7f03000d;
		public final static int fontProviderCerts=0x7f03000e;
		public final static int fontProviderFetchStrategy=0x7f03000f;
		public final static int fontProviderFetchTimeout=0x7f030010;
		public final static int fontProviderPackage=0x7f030011;
		public final static int fontProviderQuery=0x7f030012;
		public final static int fontStyle=0x7f030013;
		public final static int fontVariationSettings=0x7f030014;
		public final static int fontWeight=0x7f030015;
		public final static int ttcIndex=0x7f030056;
	}
	
	public static final class color
	{
		private color() {}
		
		public final static int notification_action_color_filter=0x7f04001c;
		public final static int notification_icon_bg_color=0x7f04001d;
		public final static int ripple_material_light=0x7f040024;
		public final static int secondary_text_default_material_light=0x7f040026;
	}
	
	public static final class dimen
	{
		private dimen() {}
		
		public final static int compat_button_inset_horizontal_material=0x7f050004;
		public final static int compat_button_inset_vertical_material=0x7f050005;
		public final static int compat_button_padding_horizontal_material=0x7f050006;
		public final static int compat_button_padding_vertical_material=0x7f050007;
		public final static int compat_control_corner_material=0x7f050008;
		public final static int compat_notification_large_icon_max_height=0x7f050009;
		public final static int compat_notification_large_icon_max_width=0x7f05000a;
		public final static int notification_action_icon_size=0x7f050014;
		public final static int notification_action_text_size=0x7f050015;
		public final static int notification_big_circle_margin=0x7f050016;
		public final static int notification_content_margin_start=0x7f050017;
		public final static int notification_large_icon_height=0x7f050018;
		public final static int notification_large_icon_width=0x7f050019;
		public final static int notification_main_column_padding_top=0x7f05001a;
		public final static int notification_media_narrow_margin=0x7f05001b;
		public final static int notification_right_icon_size=0x7f05001c;
		public final static int notification_right_side_padding_top=0x7f05001d;
		public final static int notification_small_icon_background_padding=0x7f05001e;
		public final static int notification_small_icon_size_as_large=0x7f05001f;
		public final static int notification_subtext_size=0x7f050020;
		public final static int notification_top_pad=0x7f050021;
		public final static int notification_top_pad_large_text=0x7f050022;
	}
	
	public static final class drawable
	{
		private drawable() {}
		
		public final static int notification_action_background=0x7f06002e;
		public final static int notification_bg=0x7f06002f;
		public final static int notification_bg_low=0x7f060030;
		public final static int notification_bg_low_normal=0x7f060031;
		public final static int notification_bg_low_pressed=0x7f060032;
		public final static int notification_bg_normal=0x7f060033;
		public final static int notification_bg_normal_pressed=0x7f060034;
		public final static int notification_icon_background=0x7f060035;
		public final static int notification_template_icon_bg=0x7f060036;
		public final static int notification_template_icon_low_bg=0x7f060037;
		public final static int notification_tile_bg=0x7f060038;
		public final static int notify_panel_notification_icon_bg=0x7f06003a;
	}
	
	public static final class id
	{
		private id() {}
		
		public final static int action_container=0x7f070001;
		public final static int action_divider=0x7f070002;
		public final static int action_image=0x7f070003;
		public final static int action_text=0x7f070004;
		public final static int actions=0x7f070005;
		public final static int async=0x7f07000d;
		public final static int blocking=0x7f07000f;
		public final static int chronometer=0x7f070032;
		public final static int forever=0x7f07004d;
		public final static int icon=0x7f070052;
		public final static int icon_group=0x7f070053;
		public final static int info=0x7f070059;
		public final static int italic=0x7f07005b;
		public final static int line1=0x7f07005e;
		public final static int line3=0x7f07005f;
		public final static int normal=0x7f070088;
		public final static int notification_background=0x7f070089;
		public final static int notification_main_column=0x7f07008a;
		public final static int notification_main_column_container=0x7f07008b;
		public final static int right_icon=0x7f07009e;
		public final static int right_side=0x7f07009f;
		public final static int tag_transition_group=0x7f0700ae;
		public final static int tag_unhandled_key_event_manager=0x7f0700af;
		public final static int tag_unhandled_key_listeners=0x7f0700b0;
		public final static int text=0x7f0700b1;
		public final static int text2=0x7f0700b3;
		public final static int time=0x7f0700be;
		public final static int title=0x7f0700bf;
	}
	
	public static final class integer
	{
		private integer() {}
		
		public final static int status_bar_notification_info_maxnum=0x7f080002;
	}
	
	public static final class layout
	{
		private layout() {}
		
		public final static int notification_action=0x7f09001a;
		public final static int notification_action_tombstone=0x7f09001b;
		public final static int notification_template_custom_big=0x7f090022;
		public final static int notification_template_icon_group=0x7f090023;
		public final static int notification_template_part_chronometer=0x7f090027;
		public final static int notification_template_part_time=0x7f090028;
	}
	
	public static final class string
	{
		private string() {}
		
		public final static int status_bar_notification_info_overflow=0x7f0b014b;
	}
	
	public static final class style
	{
		private style() {}
		
		public final static int TextAppearance_Compat_Notification=0x7f0c0005;
		public final static int TextAppearance_Compat_Notification_Info=0x7f0c0006;
		public final static int TextAppearance_Compat_Notification_Line2=0x7f0c0008;
		public final static int TextAppearance_Compat_Notification_Time=0x7f0c000b;
		public final static int TextAppearance_Compat_Notification_Title=0x7f0c000d;
		public final static int Widget_Compat_NotificationActionContainer=0x7f0c0012;
		public final static int Widget_Compat_NotificationActionText=0x7f0c0013;
	}
	
	public static final class styleable
	{
		private styleable() {}
		
		public static final int[] ColorStateListItem=
		{
			0x010101a5,
			0x0101031f,
			0x7f030003
		};
		
		public static final int ColorStateListItem_alpha=2;
		public static final int ColorStateListItem_android_alpha=1;
		public static final int ColorStateListItem_android_color=0;
		public static final int[] FontFamily=
		{
			0x7f03000d,
			0x7f03000e,
			0x7f03000f,
			0x7f030010,
			0x7f030011,
			0x7f030012
		};
		
		public static final int[] FontFamilyFont=
		{
			0x01010532,
			0x01010533,
			0x0101053f,
			0x0101056f,
			0x01010570,
			0x7f03000c,
			0x7f030013,
			0x7f030014,
			0x7f030015,
			0x7f030056
		};
		
		public static final int FontFamilyFont_android_font=0;
		public static final int FontFamilyFont_android_fontStyle=2;
		public static final int FontFamilyFont_android_fontVariationSettings=4;
		public static final int FontFamilyFont_android_fontWeight=1;
		public static final int FontFamilyFont_android_ttcIndex=3;
		public static final int FontFamilyFont_font=5;
		public static final int FontFamilyFont_fontStyle=6;
		public static final int FontFamilyFont_fontVariationSettings=7;
		public static final int FontFamilyFont_fontWeight=8;
		public static final int FontFamilyFont_ttcIndex=9;
		public static final int FontFamily_fontProviderAuthority=0;
		public static final int FontFamily_fontProviderCerts=1;
		public static final int FontFamily_fontProviderFetchStrategy=2;
		public static final int FontFamily_fontProviderFetchTimeout=3;
		public static final int FontFamily_fontProviderPackage=4;
		public static final int FontFamily_fontProviderQuery=5;
		public static final int GradientColor_android_centerColor=7;
		public static final int GradientColor_android_centerX=3;
		public static final int GradientColor_android_centerY=4;
		public static final int GradientColor_android_endColor=1;
		public static final int GradientColor_android_endX=10;
		public static final int GradientColor_android_endY=11;
		public static final int GradientColor_android_gradientRadius=5;
		public static final int[] GradientColor=
		{
			0x0101019d,
			0x0101019e,
			0x010101a1,
			0x010101a2,
			0x010101a3,
			0x010101a4,
			0x01010201,
			0x0101020b,
			0x01010510,
			0x01010511,
			0x01010512,
			0x01010513
		};
		
		public static final int GradientColor_android_startColor=0;
		public static final int GradientColor_android_startX=8;
		public static final int GradientColor_android_startY=9;
		public static final int GradientColor_android_tileMode=6;
		public static final int GradientColor_android_type=2;
		public static final int[] GradientColorItem=
		{
			0x010101a5,
			0x01010514
		};
		
		public static final int GradientColorItem_android_color=0;
		public static final int GradientColorItem_android_offset=1;
	}
}
