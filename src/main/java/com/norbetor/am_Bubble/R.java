package com.norbetor.am_Bubble;

/** Application resource class.
  */
public final class R 
{
   public final static class attr {}

   public final static class drawable 
   {
      public final static int icon = 0x7f020000;

      public final static int pflx_sdk_adbar_arrow = 0x7f020001;

      public final static int pflx_sdk_adbar_background = 0x7f020002;

      public final static int pflx_sdk_divider = 0x7f020003;
   }

   public final static class id 
   {
      public final static int body_text = 0x7f06000d;

      public final static int button_layout = 0x7f060017;

      public final static int entry = 0x7f060001;

      public final static int footer = 0x7f060009;

      public final static int header = 0x7f06000a;

      public final static int header_image = 0x7f06000b;

      public final static int label = 0x7f060000;

      public final static int list_body_text = 0x7f060014;

      public final static int list_header_text = 0x7f060012;

      public final static int list_offer_checkbox = 0x7f060013;

      public final static int list_offer_image = 0x7f060011;

      public final static int listview_layout = 0x7f060016;

      public final static int offer_header_text = 0x7f06000c;

      public final static int pflx_close_policies_button = 0x7f06001a;

      public final static int pflx_confirm_button = 0x7f060006;

      public final static int pflx_decline_text = 0x7f060005;

      public final static int pflx_logo = 0x7f060002;

      public final static int pflx_multi_offers_layout = 0x7f060007;

      public final static int pflx_multi_privacy_policy = 0x7f060008;

      public final static int pflx_offer_privacy_policy = 0x7f06000f;

      public final static int pflx_offer_text1 = 0x7f060003;

      public final static int pflx_offer_text2 = 0x7f060004;

      public final static int pflx_offer_top = 0x7f060010;

      public final static int pflx_other_policies_button = 0x7f06001b;

      public final static int pflx_policy_button_layout = 0x7f060019;

      public final static int pflx_policy_list_select_button = 0x7f060015;

      public final static int pflx_privacy_policy_webview = 0x7f060018;

      public final static int privacy_text = 0x7f06001c;

      public final static int registration_fields_layout = 0x7f06000e;
   }

   public final static class layout 
   {
      public final static int editbox = 0x7f030000;

      public final static int main = 0x7f030001;

      public final static int pflx_sdk_adview = 0x7f030002;

      public final static int pflx_sdk_dialog_footer = 0x7f030003;

      public final static int pflx_sdk_multi_offer = 0x7f030004;

      public final static int pflx_sdk_offer_confirmation = 0x7f030005;

      public final static int pflx_sdk_offer_list_item = 0x7f030006;

      public final static int pflx_sdk_privacy_list = 0x7f030007;

      public final static int pflx_sdk_privacy_policy = 0x7f030008;

      public final static int pflx_sdk_privacy_text = 0x7f030009;

      public final static int splash = 0x7f03000a;
   }

   public final static class string 
   {
      public final static int app_name = 0x7f050000;
   }

   public final static class style 
   {
      public final static int BelmetixLandscapeMargin = 0x7f040000;

      public final static int BelmetixLandscapePadding = 0x7f040001;
   }
}
