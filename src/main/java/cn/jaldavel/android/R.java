package cn.jaldavel.android;

public final class R {

    public static final class anim {
        public static final int base_pop_hidden_anim=0x7f040000;
        public static final int base_pop_show_anim=0x7f040001;
        public static final int bottom_pop_hidden_anim=0x7f040002;
        public static final int bottom_pop_show_anim=0x7f040003;
        public static final int push_bottom_in=0x7f040004;
        public static final int push_bottom_out=0x7f040005;
        public static final int push_left_in=0x7f040006;
        public static final int push_left_out=0x7f040007;
        public static final int push_right_in=0x7f040008;
        public static final int push_right_out=0x7f040009;
        public static final int tip=0x7f04000a;
    }
    public static final class attr {
        public static final int adapterViewBackground=0x7f01000b;
        public static final int headerBackground=0x7f01000c;
        public static final int headerTextColor=0x7f01000d;
        public static final int mode=0x7f01000e;
        public static final int menuWidth=0x7f01000f;
        public static final int menuHeight=0x7f010010;
        public static final int menubodyBackground=0x7f010011;
        public static final int init_header=0x7f010012;
        public static final int init_footer=0x7f010013;
        public static final int mention=0x7f010014;
        public static final int mention_size=0x7f010015;
        public static final int mention_checked=0x7f010016;
        public static final int gif = 0x7f010017;
        public static final int paused = 0x7f010018;
        public static final int gifMoviewViewStyle = 0x7f010019;
        public static final int pstsIndicatorColor = 0x7f010000;
        public static final int pstsUnderlineColor = 0x7f010001;
        public static final int pstsDividerColor = 0x7f010002;
        public static final int pstsIndicatorHeight = 0x7f010003;
        public static final int pstsUnderlineHeight = 0x7f010004;
        public static final int pstsDividerPadding = 0x7f010005;
        public static final int pstsTabPaddingLeftRight = 0x7f010006;
        public static final int pstsScrollOffset = 0x7f010007;
        public static final int pstsTabBackground = 0x7f010008;
        public static final int pstsShouldExpand = 0x7f010009;
        public static final int pstsTextAllCaps = 0x7f01000a;
    }
    public static final class color {
        public static final int title_while=0x7f070000;
        public static final int taskName_black=0x7f070001;
        public static final int light_grey=0x7f070002;
        public static final int transparent=0x7f070003;
        public static final int tatext=0x7f070004;
        public static final int more_bg=0x7f070005;
        public static final int nftext=0x7f070006;
        public static final int red=0x7f070007;
        public static final int red_bg=0x7f070008;
        public static final int popwindivider=0x7f070009;
        public static final int grey_replycolor=0x7f07000b;
        public static final int grey_textcolor=0x7f07000a;
        public static final int grey_other=0x7f07000c;
        public static final int orange_time=0x7f07000d;
        public static final int orange_count=0x7f07000e;
        public static final int blue_text=0x7f07000f;
        public static final int blue_bg=0x7f070010;
        public static final int grey_bg=0x7f070011;
        public static final int grey_bg_main=0x7f070012;
        public static final int grey_bg_timeshow=0x7f070013;
        public static final int grey_bg_main_menu=0x7f070014;
        public static final int green_title_bg=0x7f070015;
        public static final int green_title_bg_press=0x7f070016;
        public static final int green_seekbar_start=0x7f070017;
        public static final int green_seekbar_center=0x7f070018;
        public static final int green_seekbar_end=0x7f070019;
        public static final int red_seekbar_start=0x7f07001a;
        public static final int red_seekbar_center=0x7f07001b;
        public static final int red_seekbar_end=0x7f07001c;
        public static final int green_bg_btn_choose=0x7f07001d;
        public static final int grey_border=0x7f07001e;
        public static final int grey_bg_image=0x7f07001f;
        public static final int grey_bg_pop=0x7f070020;
        public static final int calendar_repeats_bg=0x7f070021;
        public static final int green_rili_start=0x7f070022;
        public static final int green_rili_center=0x7f070023;
        public static final int green_rili_end=0x7f070024;
        public static final int green_weixin=0x7f070025;
        public static final int top_bar_green=0x7f070026;
        public static final int white=0x7f070027;
        public static final int black=0x7f070028;
        public static final int error_item_color=0x7f070029;
        public static final int background_tab_pressed=0x7f07002a;
    }
    public static final class dimen {
        public static final int height_top_bar=0x7f080000;
        public static final int linespacingextra=0x7f080002;
        public static final int text_size_18=0x7f080003;
        public static final int text_size_16=0x7f080004;
        public static final int text_size_14=0x7f080005;
        public static final int text_size_12=0x7f080006;
        public static final int title_textSize=0x7f080001;
        public static final int text_size_title=0x7f080007;
        public static final int margin_basic_left_right=0x7f080008;
        public static final int margin_basic_top_bottom=0x7f080009;
        public static final int margin_Internal_top=0x7f08000a;
        public static final int margin_15=0x7f08000b;
        public static final int margin_10=0x7f08000c;
        public static final int margin_5=0x7f08000d;
        public static final int dividerHeight_basic=0x7f08000e;
        public static final int length_title_back_width=0x7f08000f;
        public static final int length_title_height=0x7f080010;
        public static final int length_bottom_height=0x7f080011;
        public static final int length_reply_height=0x7f080012;
        public static final int padding_nodata=0x7f080013;
        public static final int padding_button=0x7f080014;
        public static final int padding_edittext=0x7f080015;
        public static final int padding_logo=0x7f080016;
        public static final int margin_chat_activity=0x7f080017;
        public static final int logo_height_48 =0x7f080018;
        public static final int logo_width_48 =0x7f080019;
        public static final int logo_height_50 =0x7f08001a;
        public static final int logo_width_50 =0x7f08001b;
        public static final int logo_height_40 =0x7f08001c;
        public static final int logo_width_40 =0x7f08001d;
        public static final int logo_height_36 =0x7f08001e;
        public static final int logo_width_36 =0x7f08001f;
    }

}
