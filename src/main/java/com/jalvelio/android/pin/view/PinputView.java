/*
 * An EditText that never shows its text. It draws pinLen dots, colouring one for each entered
 * character, and calls the commit listener when the text length reaches pinLen. Text arrives only
 * through code such as PinKeyboardView, because the input type and the cursor are turned off.
 */
package com.jalvelio.android.pin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalvelio.android.pin.R;

/**
 * Shows the PIN being entered as pinLen dots (entered ones in foregroundColor, the rest in
 * backgroundColor) and commits it once pinLen digits are in. Typed through PinKeyboardView.
 */
public class PinputView extends EditText {
  public interface OnCommitListener {
    void onPinCommit(PinputView view, String submitPin);
  }

  private final int mPinLen;
  private final int mForegroundColor;
  private final int mBackgroundColor;
  private final float mCharacterPadding;
  private final float mDotSize;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private OnCommitListener mOnCommitListener;

  public PinputView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinputView);
    mPinLen = a.getInt(R.styleable.PinputView_pinLen, 4);
    mForegroundColor = a.getColor(R.styleable.PinputView_foregroundColor,
        context.getResources().getColor(R.color.pin_blue));
    mBackgroundColor = a.getColor(R.styleable.PinputView_backgroundColor,
        context.getResources().getColor(R.color.pin_light_gray_50));
    mCharacterPadding = a.getDimension(R.styleable.PinputView_characterPadding,
        context.getResources().getDimension(R.dimen.pinputview_default_char_padding));
    a.recycle();
    mDotSize = context.getResources().getDimension(R.dimen.pinputview_default_text_size);
    // TYPE_NULL keeps the soft keyboard from opening when the view is focused.
    setInputType(InputType.TYPE_NULL);
    setCursorVisible(false);
    // There is no background, so only the dots are drawn.
    setBackground(null);
    addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // The commit fires only on exactly pinLen characters. Clearing the text for another try
        // therefore never commits, and neither does a text longer than pinLen.
        if (s.length() == mPinLen && mOnCommitListener != null) {
          mOnCommitListener.onPinCommit(PinputView.this, s.toString());
        }
      }
    });
  }

  public int getPinLen() {
    return mPinLen;
  }

  public void setOnCommitListener(OnCommitListener listener) {
    mOnCommitListener = listener;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The height fits one dot plus the padding above and below it, and the width is the size the
    // parent's spec gives.
    int height = (int) (mDotSize + 2 * mCharacterPadding);
    setMeasuredDimension(width, height);
  }

  /**
   * super.onDraw is not called, so the text itself is never painted.
   */
  @Override protected void onDraw(Canvas canvas) {
    float radius = mDotSize / 2;
    float step = mDotSize + 2 * mCharacterPadding;
    // The dots are centred as a row. Example: a width of 400, dot size 20 and padding 10 give a
    // step of 40. Four dots then take 160, so their centres fall at 140, 180, 220 and 260.
    float x = (getWidth() - step * mPinLen) / 2 + step / 2;
    float y = getHeight() / 2f;
    int entered = getText().length();
    for (int i = 0; i < mPinLen; i++) {
      mPaint.setColor(i < entered ? mForegroundColor : mBackgroundColor);
      canvas.drawCircle(x + i * step, y, radius, mPaint);
    }
  }
}
