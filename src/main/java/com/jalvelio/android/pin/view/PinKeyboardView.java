/*
 * Number pad that draws its own keys and types into a linked PinputView. The constructor reads the
 * key background, text colour and size, and underline settings from attributes, falling back to
 * library resources. It then loads the number pad layout and listens to its own keys. onDraw
 * paints every key from those settings, and onKey edits the input's text, which the input watches
 * so that it can commit a full PIN.
 */
package com.jalvelio.android.pin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;

import com.jalvelio.android.pin.R;

/**
 * The number pad (xml/keyboard_number_pad): digits are appended to the PinputView, the back key
 * deletes the last one. Keys are drawn with the view's own attributes.
 */
public class PinKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
  private final Drawable mKeyBackground;
  private final boolean mShowUnderline;
  private final float mUnderlinePadding;
  private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mUnderlinePaint = new Paint();
  private PinputView mPinputView;

  public PinKeyboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinKeyboardView);
    mKeyBackground = a.getDrawable(R.styleable.PinKeyboardView_keyBackground);
    mTextPaint.setColor(a.getColor(R.styleable.PinKeyboardView_textColor,
        context.getResources().getColor(R.color.pin_gray)));
    mTextPaint.setTextSize(a.getDimension(R.styleable.PinKeyboardView_textSize,
        context.getResources().getDimension(R.dimen.pin_keyboard_default_text_size)));
    mTextPaint.setTextAlign(Paint.Align.CENTER);
    mShowUnderline = a.getBoolean(R.styleable.PinKeyboardView_showUnderline, false);
    mUnderlinePadding = a.getDimension(R.styleable.PinKeyboardView_underlinePadding,
        context.getResources().getDimension(R.dimen.keyboard_underline_padding));
    mUnderlinePaint.setColor(a.getColor(R.styleable.PinKeyboardView_keyUnderlineColor,
        context.getResources().getColor(R.color.pin_light_gray_50)));
    a.recycle();
    setKeyboard(new Keyboard(context, R.xml.keyboard_number_pad));
    // Key previews are off, so pressing a digit shows no popup.
    setPreviewEnabled(false);
    setOnKeyboardActionListener(this);
  }

  public void setPinputView(PinputView pinputView) {
    mPinputView = pinputView;
  }

  @Override public void onDraw(Canvas canvas) {
    for (Keyboard.Key key : getKeyboard().getKeys()) {
      // The background gets the key's current drawable state, so a pressed key shows the
      // drawable's pressed look.
      if (mKeyBackground != null) {
        mKeyBackground.setState(key.getCurrentDrawableState());
        mKeyBackground.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
        mKeyBackground.draw(canvas);
      }
      if (key.label != null) {
        // This baseline centres the glyphs vertically. Ascent is negative, so with an ascent of
        // -30 and a descent of 8 the baseline sits 11 px below the key's middle.
        float y = key.y + key.height / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(key.label.toString(), key.x + key.width / 2f, y, mTextPaint);
      } else if (key.icon != null) {
        int left = key.x + (key.width - key.icon.getIntrinsicWidth()) / 2;
        int top = key.y + (key.height - key.icon.getIntrinsicHeight()) / 2;
        key.icon.setBounds(left, top, left + key.icon.getIntrinsicWidth(),
            top + key.icon.getIntrinsicHeight());
        key.icon.draw(canvas);
      }
      if (mShowUnderline) {
        // The underline lies on the key's last pixel row, inset by the padding at both ends.
        float bottom = key.y + key.height - 1;
        canvas.drawLine(key.x + mUnderlinePadding, bottom, key.x + key.width - mUnderlinePadding,
            bottom, mUnderlinePaint);
      }
    }
  }

  @Override public void onKey(int primaryCode, int[] keyCodes) {
    // Keys pressed before setPinputView do nothing.
    if (mPinputView == null) {
      return;
    }
    Editable text = mPinputView.getText();
    if (primaryCode == Keyboard.KEYCODE_DELETE) {
      if (text.length() > 0) {
        // Delete on an empty entry does nothing.
        text.delete(text.length() - 1, text.length());
      }
    } else if (text.length() < mPinputView.getPinLen()) {
      // The key's code is appended as a character, so the layout's codes must be character codes.
      // Once pinLen characters are in, further digits are ignored.
      text.append((char) primaryCode);
    }
  }

  /**
   * The remaining callbacks are required by the listener interface and have nothing to do here.
   */
  @Override public void onPress(int primaryCode) {
  }

  @Override public void onRelease(int primaryCode) {
  }

  @Override public void onText(CharSequence text) {
  }

  @Override public void swipeLeft() {
  }

  @Override public void swipeRight() {
  }

  @Override public void swipeDown() {
  }

  @Override public void swipeUp() {
  }
}
