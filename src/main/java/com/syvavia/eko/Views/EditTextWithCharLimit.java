/*
 * Wraps an EditText and shows how many characters remain, with an optional clear button. The three
 * views are taken from its first three children after inflation. Layout attributes set the limit
 * (default 50), whether the clear button is used, and the hint. On every text change the counter
 * shows the limit minus the length, turning the danger colour when negative. The delegate is told
 * only when validity flips, where valid means non-empty and within the limit. Input past the limit
 * is not cut off.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavia.eko.R;

public class EditTextWithCharLimit extends RelativeLayout {
    private int charLimit;
    private boolean presentClear;
    private String hint;

    private TextView charCount;
    private ImageView clear;
    private EditText editText;

    public ValidInputStateChangedListener delegate;

    private boolean validInput = false;

    /**
     * This constructor skips init, so the limit stays 0, the clear button is off and there is no
     * hint. With a limit of 0, any non-empty text is invalid.
     */
    public EditTextWithCharLimit(Context context) {
        super(context);
    }

    public EditTextWithCharLimit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditTextWithCharLimit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public EditTextWithCharLimit(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EditTextWithCharLimit);
            charLimit = typedArray.getInt(R.styleable.EditTextWithCharLimit_charLimit, 50);
            presentClear = typedArray.getBoolean(R.styleable.EditTextWithCharLimit_presentClear, false);
            hint = typedArray.getString(R.styleable.EditTextWithCharLimit_limitHint);
            typedArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must place the EditText, the counter TextView and the clear ImageView at
        // child indexes 0, 1 and 2, or these casts fail.
        editText = (EditText) getChildAt(0);
        if (hint != null) {
            editText.setHint(hint);
        }

        charCount = (TextView) getChildAt(1);

        clear = (ImageView) getChildAt(2);
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing goes through the text watcher, so the counter, the validity and the
                // clear button's visibility all update as for typed input.
                editText.getText().clear();
            }
        });
        if (!presentClear) {
            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), 0, editText.getPaddingBottom());
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // With a limit of 50, 53 characters gives -3 in the danger colour. 50 characters
                // gives 0, which stays light gray.
                int numCharsLeft = charLimit - charSequence.length();
                charCount.setText(numCharsLeft + "");
                int color = getResources().getColor(numCharsLeft >= 0 ? R.color.LightGray : R.color.EkoDanger);
                charCount.setTextColor(color);
                // validInput is only updated while a delegate is set. When a delegate is attached
                // later, it starts from the last tracked state, initially false, so the first
                // non-empty valid text reports true.
                if (delegate != null) {
                    boolean nextValidInputState = isValidInput(charSequence.toString());
                    if (nextValidInputState != validInput) {
                        validInput = nextValidInputState;
                        delegate.validInputStateChanged(validInput);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (presentClear) {
                    // The button is hidden for empty text and shown otherwise. When presentClear
                    // is false, its visibility is left as the layout sets it.
                    clear.setVisibility(editable.length() == 0 ? INVISIBLE : VISIBLE);
                }
            }
        });
    }

    /**
     * With a limit of 50, lengths from 1 to 50 are valid, while 0 and 51 are not.
     */
    public boolean isValidInput(CharSequence charSequence) {
        return charSequence.length() > 0 && charSequence.length() <= charLimit;
    }

    public String getText() {
        return editText.getText().toString();
    }
    public interface ValidInputStateChangedListener {
        void validInputStateChanged(boolean validInput);
    }

    public void setDelegate(ValidInputStateChangedListener delegate) {
        this.delegate = delegate;
    }
}
