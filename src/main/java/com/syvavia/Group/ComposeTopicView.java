/*
 * A compound input bar for typing a short topic name. On inflation it takes an EditText and a
 * counter TextView from its first child FrameLayout and an ImageView send button from its second
 * child, so the layout must nest the views in exactly that order. Each text change rewrites the
 * remaining-character counter. While a delegate is set, each change also re-checks whether the
 * text is 1 to 50 characters long and retints and enables or disables the send button only when
 * that result flips. A send click reaches the delegate only while the last computed result is
 * valid.
 */
package com.syvavia.Group;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.Utilities;

public class ComposeTopicView extends LinearLayout
{
    /**
     * Implemented by the host screen. Invoked only from the send button's click handler, and only
     * when the input is currently valid.
     */
    public interface ComposeBarDelegate
    {
        public void sendClicked();
    }

    EditText composeBar;
    TextView charCount;
    ImageView sendButton;

    ComposeBarDelegate delegate;

    /**
     * Upper bound used both by the counter and by the validity check. The counter shows the limit
     * minus the length, so 53 typed characters display -3.
     */
    private int charLimit = 50;
    /**
     * Validity as of the last text change. It starts false, so the first valid text causes a
     * button update. The click handler refuses to send while it is false.
     */
    private boolean validInput = false;

    public ComposeTopicView(Context context)
    {
        super(context);
    }

    public ComposeTopicView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ComposeTopicView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Casts rely on child order: index 0 is the FrameLayout holding the text field and
        // counter, index 1 is the send button.
        FrameLayout frameLayout = (FrameLayout) getChildAt(0);

        composeBar = (EditText) frameLayout.getChildAt(0);
        // Adds 22dp to the existing right padding, which reserves room at the text's right edge in
        // the FrameLayout it shares with the counter.
        composeBar.setPadding(composeBar.getPaddingLeft(), composeBar.getPaddingTop(),
                composeBar.getPaddingRight() + Utilities.dp(22, getContext()), composeBar.getPaddingBottom());

        charCount = (TextView) frameLayout.getChildAt(1);

        sendButton = (ImageView) getChildAt(1);

        composeBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Negative once the limit is exceeded. For example, 12 characters give 38, and 60
                // characters give -10, which is drawn in the danger color.
                int charsLeft = charLimit - s.length();
                charCount.setText("" + charsLeft);
                charCount.setTextColor(getResources().getColor(
                        (charsLeft < 0 ? R.color.EkoDanger : R.color.LightGray)));

                // With no delegate, neither the validity flag nor the button state is updated.
                if (delegate == null)
                    return;

                // This local shadows the field, which is why the field is reached through
                // ComposeTopicView.this below.
                boolean validInput = isValidInput(s.toString());

                // Only a change in validity touches the button, not every keystroke.
                if (validInput != ComposeTopicView.this.validInput)
                {
                    ComposeTopicView.this.validInput = validInput;
                    updateSendButtonState(validInput);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        sendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (delegate == null)
                    return;

                // A second gate on top of the button's enabled state.
                if (!validInput)
                    return;

                delegate.sendClicked();
            }
        });

    }

    public String getText()
    {
        return composeBar.getText().toString();
    }

    public EditText getEditText()
    {
        return composeBar;
    }

    public void clearText()
    {
        composeBar.getText().clear();
    }

    private void updateSendButtonState(boolean validInput)
    {
        // A null filter removes the primary-color tint from the icon.
        if (!validInput)
        {
            sendButton.setColorFilter(null);
            sendButton.setEnabled(false);
        }
        else
        {
            sendButton.setColorFilter(ColorFilters.PrimaryColor());
            sendButton.setEnabled(true);
        }
    }

    private boolean isValidInput(CharSequence cs)
    {
        // Empty text and text over the limit are invalid, while exactly 50 characters is valid.
        return ((cs.length() > 0) && (cs.length() <= charLimit));
    }

    public void hideKeyboard()
    {
        Utilities.hideKeyboard(composeBar);
    }

    public void setDelegate(ComposeBarDelegate delegate)
    {
        this.delegate = delegate;
    }
}
