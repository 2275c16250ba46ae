/*
 * Shows a label and value row using its first four children as key text, value text, progress bar
 * and action icon. setData only stores the values. The separate no-argument draw() applies them:
 * it sets one line for plain text, tap-to-dial for phone types, tap-to-email for email, and then
 * the texts. draw() must be called after inflation and after setData, or nothing changes.
 */
package com.syvavia.eko.Views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProfileDataView extends RelativeLayout {

    private TextView key;
    private TextView value;
    private TintedProgressBar progressBar;
    private ImageView actionIcon;

    private DisplayData displayData;

    private static final String MULTI_LINE_TEXT = "textmulti";
    private static final String TEXT = "text";
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";

    public ProfileDataView(Context context) {
        super(context);
    }

    public ProfileDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must hold these four views at child indexes 0 to 3 in this order.
        key = (TextView) getChildAt(0);
        value = (TextView) getChildAt(1);
        progressBar = (TintedProgressBar) getChildAt(2);
        actionIcon = (ImageView) getChildAt(3);
    }

    public void setData(String key, String value, String type, boolean editable, boolean selectable) {
        this.displayData = new DisplayData(key, value, type, editable, selectable);
    }

    /**
     * This overload takes no Canvas, so the framework never calls it. The type must not be null,
     * because equals and contains are called on it.
     */
    public void draw() {
        if (displayData != null) {
            // Only the exact type "text" is limited to one line. Other types keep whatever
            // maxLines the layout or an earlier call set.
            if (displayData.type.equals(TEXT)) {
                value.setMaxLines(1);
            }

            // Phone matching uses contains, so any type string containing "phone" qualifies, while
            // email needs an exact match. Both also need selectable and a non-empty value.
            if (displayData.type.contains(PHONE) && displayData.selectable && !TextUtils.isEmpty(displayData.value)) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Surrounding spaces are trimmed, so " 12345 " dials "tel:12345".
                        String uri = "tel:" + displayData.value.trim() ;
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(uri));
                        getContext().startActivity(intent);
                    }
                });
            }

            if (displayData.type.equals(EMAIL) && displayData.selectable && !TextUtils.isEmpty(displayData.value)) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The value becomes the mailto recipient, and the chooser is shown with an
                        // empty title.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",displayData.value, null));
                        getContext().startActivity(Intent.createChooser(emailIntent, ""));
                    }
                });
            }

            this.key.setText(displayData.key);
            this.value.setText(displayData.value);
        }
    }

    public void setProgressBarVisibility(int visibility) {
        this.progressBar.setVisibility(visibility);
    }

    private class DisplayData {
        private String key;
        private String value;
        private String type;
        private boolean editable;
        private boolean selectable;

        public DisplayData(String key, String value, String type, boolean editable, boolean selectable) {
            this.key = key;
            this.value = value;
            this.type = type;
            this.editable = editable;
            this.selectable = selectable;
        }
    }
}
