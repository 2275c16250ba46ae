package com.jalvelio.android.pin;

public final class R {

  public static final class layout {
    public static final int layout_pin_view = 2130903168;
  }

  public static final class id {
    public static final int pin_header_label = 2131689903;
    public static final int pin_pinputview = 2131689904;
    public static final int pin_progress_spinner = 2131689905;
    public static final int pin_keyboard = 2131689906;
  }

  public static final class styleable {
    public static final int PinKeyboardView_keyBackground = 0;
    public static final int PinKeyboardView_keyUnderlineColor = 5;
    public static final int PinKeyboardView_showUnderline = 3;
    public static final int PinKeyboardView_textColor = 1;
    public static final int PinKeyboardView_textSize = 2;
    public static final int PinKeyboardView_underlinePadding = 4;
    public static final int PinputView_backgroundColor = 2;
    public static final int PinputView_characterPadding = 3;
    public static final int PinputView_foregroundColor = 1;
    public static final int PinputView_pinLen = 0;
    public static final int[] PinKeyboardView = {2130772145, 2130772146, 2130772147, 2130772148, 2130772149,
        2130772150};
    public static final int[] PinputView = {2130772151, 2130772152, 2130772153, 2130772154};
  }

  public static final class color {
    public static final int pin_blue = 2131558489;
    public static final int pin_light_gray_50 = 2131558491;
    public static final int pin_gray = 2131558490;
  }

  public static final class dimen {
    public static final int pin_header_label_size = 2131230885;
    public static final int pin_keyboard_default_text_size = 2131230886;
    public static final int pinputview_default_text_size = 2131230889;
    public static final int keyboard_underline_padding = 2131230863;
    public static final int fragment_padding = 2131230853;
    public static final int pinputview_default_char_padding = 2131230888;
    public static final int pin_view_progressbar_size = 2131230887;
  }

  public static final class string {
    public static final int app_name = 2131165482;
    public static final int verify_n_digit_pin = 2131165524;
    public static final int create_n_digit_pin = 2131165496;
    public static final int confirm_n_digit_pin = 2131165495;
    public static final int saving_pin = 2131165514;
    public static final int async_save_error = 2131165484;
    public static final int pin_created = 2131165512;
    public static final int pin_mismatch = 2131165513;
  }

  public static final class style {
    public static final int LightIfPossible = 2131296290;
  }

  public static final class drawable {
    public static final int pin_key_selector = 2130837822;
    public static final int key_back = 2130837797;
  }
  public static final class xml {
    public static final int keyboard_number_pad = 2131034113;
  }
  public static final class attr {
      public static final int backgroundColor = 2130772153;
      public static final int characterPadding = 2130772154;
      public static final int foregroundColor = 2130772152;
      public static final int keyBackground = 2130772145;
      public static final int keyUnderlineColor = 2130772150;
      public static final int pinLen = 2130772151;
      public static final int showUnderline = 2130772148;
      public static final int textColor = 2130772146;
      public static final int textSize = 2130772147;
      public static final int underlinePadding = 2130772149;
  }
}
