/*
 * Bottom compose bar for a thread. It has a text field, a send button that also works as an
 * acknowledge button, and buttons for stickers, camera, gallery, video and commendations.
 * onFinishInflate looks up the child views, wires the buttons to the ThreadComposeListener and
 * sets their backgrounds. Button clicks and text changes go to that listener, so setDelegate must
 * be called before the user can interact. updateComposeBarState picks the send button's mode and
 * shows or hides each control according to the group's allowed message types. Text edits,
 * setGroupDB and setCanAcknowledge all run it again.
 */
package com.syvavia.Thread;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Models.GroupDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ColorFilters;
import com.syvavia.eko.Utils.CustomNetworkAssetCreator;
import com.syvavia.eko.Utils.Utilities;

public class ThreadComposeView extends RelativeLayout {
    private EditText composeBar;
    private View stickerButton;
    private View commendButton;
    private View textButton;
    private View cameraButton;
    private View galleryButton;
    private View filmVideoButton;
    private View recordVideoButton;
    private ImageView sendIcon;
    /**
     * Mode chosen by updateComposeBarState. clickSend reads it to decide between acknowledging and
     * sending.
     */
    private SendButtonState sendState;
    private ImageView textIcon;
    private ImageView cameraIcon;
    private ImageView stickerIcon;
    private ImageView recordVideoIcon;
    private ImageView filmVideoIcon;
    private ThreadComposeListener delegate;

    /**
     * True only when the caller allowed it and the group permitted acknowledgements at the time
     * setCanAcknowledge ran.
     */
    private boolean canAcknowledge = false;
    private boolean showingComposeBar = true;
    /**
     * The caller's commendation switch, which starts from the network-wide setting. The button is
     * visible only if the group also allows commendations.
     */
    private boolean commendEnable = CustomNetworkValues.commendationsEnabled();
    /**
     * Default group used until setGroupDB supplies one. Its allowed-type answers decide which
     * controls are visible until then.
     */
    private GroupDB mGroupDB = new GroupDB();

    public ThreadComposeView(Context context) {
        super(context);
    }

    public ThreadComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThreadComposeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ThreadComposeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        composeBar = (EditText) findViewById(R.id.composeBar);
        // Adds 4 dp on the left and sets a 3 dp bottom. The remaining sides take this view's own
        // padding.
        composeBar.setPadding(this.getPaddingLeft() + Utilities.dp(4, getContext()), this.getPaddingTop(), this.getPaddingRight(), Utilities.dp(3, getContext()));
        composeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up of a touch notifies the listener. Returning false lets the
                // EditText still handle focus and cursor placement.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    delegate.editTextClicked();
                }
                return false;
            }
        });


        // Moves 2 dp from the bottom padding to the top, so top 0 becomes 2 dp and bottom 3 dp
        // becomes 1 dp. The total vertical padding stays the same.
        composeBar.setPadding(composeBar.getPaddingLeft(), composeBar.getPaddingTop() + Utilities.dp(2, getContext()), composeBar.getPaddingRight(), composeBar.getPaddingBottom() - Utilities.dp(2, getContext()));

        sendIcon = (ImageView) findViewById(R.id.sendIcon);
        sendIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSend();
            }
        });

        textIcon = (ImageView) findViewById(R.id.textIcon);
        cameraIcon = (ImageView) findViewById(R.id.cameraIcon);
        stickerIcon = (ImageView) findViewById(R.id.stickerIcon);
        recordVideoIcon = (ImageView) findViewById(R.id.recordVideoIcon);
        filmVideoIcon = (ImageView) findViewById(R.id.filmVideoIcon);

        textButton = findViewById(R.id.textButton);
        textButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!showingComposeBar) {
                    setTextIconActive(true);
                }
                delegate.textClicked();
            }
        });

        stickerButton = findViewById(R.id.stickerButton);
        stickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to stickers dims the text icon and highlights the sticker icon before
                // the listener is told.
                setTextIconActive(false);
                setStickerIconActive(true);
                delegate.stickerClicked();
            }
        });

        cameraButton = findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.cameraClicked();
            }
        });

        galleryButton = findViewById(R.id.galleryButton);
        galleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.galleryClicked();
            }
        });

        filmVideoButton = findViewById(R.id.filmVideoButton);
        filmVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.filmVideoClicked();
            }
        });

        recordVideoButton = findViewById(R.id.recordVideoButton);
        recordVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.recordVideoClicked();
            }
        });

        commendButton = findViewById(R.id.commendButton);
        // The click handler is attached only when commendations are enabled network-wide.
        // Otherwise updateComposeBarState hides the button.
        if (CustomNetworkValues.commendationsEnabled()) {
            commendButton.setVisibility(View.VISIBLE);
            commendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.commendClicked();
                }
            });
        }

        // View.setBackground exists from API 16 onward, so older devices keep the backgrounds from
        // the layout. Each view gets its own state list built by a separate call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Resources res = getContext().getResources();
            sendIcon.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            textButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            stickerButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            cameraButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            galleryButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            commendButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            recordVideoButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
            filmVideoButton.setBackground(CustomNetworkAssetCreator.GenerateSelectedStateList(res));
        }
        // Sets the initial send mode and control visibility before any text is typed.
        updateComposeBarState();

        // register edit text change's event
        composeBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-evaluates the send mode. For example, typing the first character
                // while acknowledgement is possible turns the button from acknowledge into send.
                updateComposeBarState();
                delegate.textChanged();
            }
        });
    }

    public void setGroupDB(GroupDB groupDB) {
        // A null group is ignored and the current group is kept.
        if (groupDB != null) {
            mGroupDB = groupDB;
            // The controls follow the real group's allowed message types from now on.
            updateComposeBarState();
        }
    }

    public String getText() {
        return composeBar.getText().toString();
    }

    public void setText(CharSequence text) {
        composeBar.setText(text);
    }

    public void clearText() {
        // Clearing the Editable and then setting empty text can each fire the watcher. As a
        // result, updateComposeBarState and textChanged may run twice.
        composeBar.getText().clear();
        composeBar.setText("");
    }

    public void setCommendationEnable(boolean enable) {
        commendEnable = enable;
        // Uses the same three-part condition as updateComposeBarState, applied immediately without
        // running the full update.
        commendButton.setVisibility(commendEnable && mGroupDB.isMessageTypeCommendationAllowed() && CustomNetworkValues.commendationsEnabled() ? View.VISIBLE : View.GONE);
    }

    public void setCanAcknowledge(boolean canAcknowledge) {
        // The group check happens here, so setGroupDB must be called first for the real group's
        // rule to apply.
        this.canAcknowledge = canAcknowledge && mGroupDB.isMessageTypeAcknowledgementAllowed();
        updateComposeBarState();
    }

    public void clickSend() {
        // After an acknowledgement, ack mode is turned off, which switches the button back to
        // plain send.
        if (sendState == SendButtonState.SendButtonStateAck) {
            delegate.ackClicked();
            setCanAcknowledge(false);
        } else if (sendState == SendButtonState.SendButtonStateNormal) {
            // In normal mode the listener is called even when the field is empty.
            delegate.sendClicked();
        }
    }

    public void setTextIconActive(boolean active) {
        if (active) {
            textIcon.setColorFilter(ColorFilters.PrimaryColor());
        } else {
            textIcon.setColorFilter(null);
            // Deactivating also resets the image to the grey keyboard drawable. Activating only
            // tints the current image.
            textIcon.setImageResource(R.drawable.ic_keyboard_text_grey);
        }
    }

    public void setCameraIconActive(boolean active) {
        if (active) {
            cameraIcon.setColorFilter(ColorFilters.PrimaryColor());
        } else {
            cameraIcon.setColorFilter(null);
        }
    }

    public void setStickerIconActive(boolean active) {
        if (active) {
            stickerIcon.setColorFilter(ColorFilters.PrimaryColor());
        } else {
            stickerIcon.setColorFilter(null);
        }
    }

    private void updateComposeBarState() {
        // Acknowledge mode needs both an allowed acknowledgement and an empty field. Any typed
        // text turns the button back into send.
        boolean textEmpty = composeBar.getText().length() <= 0;
        if (canAcknowledge && textEmpty) {
            sendState = SendButtonState.SendButtonStateAck;
            sendIcon.setImageResource(R.drawable.ic_keyboard_ack);
            sendIcon.setColorFilter(ColorFilters.PrimaryColor());
            // Each mode sets its own padding: left/top/right/bottom are 2/13/11/14 dp for the ack
            // icon and 6/11/8/11 dp for the send icon.
            sendIcon.setPadding(Utilities.dp(2, getContext()), Utilities.dp(13, getContext()), Utilities.dp(11, getContext()), Utilities.dp(14, getContext()));
        } else {
            sendState = SendButtonState.SendButtonStateNormal;
            sendIcon.setImageResource(R.drawable.ic_keyboard_send_gray);
            sendIcon.setPadding(Utilities.dp(6, getContext()), Utilities.dp(11, getContext()), Utilities.dp(8, getContext()), Utilities.dp(11, getContext()));

            // set send button to default when composeBar is empty
            if (composeBar.getText().length() == 0) {
                sendIcon.setColorFilter(null);
            } else {
                sendIcon.setColorFilter(ColorFilters.PrimaryColor());
            }
        }

        // The text field, the text button and the send button share the text-allowed flag. So when
        // text is not allowed, acknowledging through the send button is unavailable too. The four
        // picture and video buttons share the picture-allowed flag.
        textButton.setVisibility(mGroupDB.isMessageTypeTextAllowed() ? View.VISIBLE : View.GONE);
        composeBar.setVisibility(mGroupDB.isMessageTypeTextAllowed() ? View.VISIBLE : View.GONE);
        sendIcon.setVisibility(mGroupDB.isMessageTypeTextAllowed() ? View.VISIBLE : View.GONE);
        stickerButton.setVisibility(mGroupDB.isMessageTypeStickerAllowed() ? View.VISIBLE : View.GONE);
        cameraButton.setVisibility(mGroupDB.isMessageTypePictureAllowed() ? View.VISIBLE : View.GONE);
        galleryButton.setVisibility(mGroupDB.isMessageTypePictureAllowed() ? View.VISIBLE : View.GONE);
        recordVideoButton.setVisibility(mGroupDB.isMessageTypePictureAllowed() ? View.VISIBLE : View.GONE);
        filmVideoButton.setVisibility(mGroupDB.isMessageTypePictureAllowed() ? View.VISIBLE : View.GONE);
        // The commend button shows only when the group, the network and the caller's switch all
        // allow it.
        boolean commendEnabled = mGroupDB.isMessageTypeCommendationAllowed() && CustomNetworkValues.commendationsEnabled() && commendEnable;
        commendButton.setVisibility(commendEnabled ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the compose bar's window token. Flags of 0 add no conditions.
        imm.hideSoftInputFromWindow(composeBar.getWindowToken(), 0);
    }

    public void showKeyboard() {
        // Focus comes first so that the keyboard attaches to the compose bar.
        composeBar.requestFocus();
        Utilities.showKeyboard(composeBar);
    }

    // Delegates

    public void setDelegate(ThreadComposeListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Normal mode hands the typed text to sendClicked, and Ack mode calls ackClicked instead.
     */
    private enum SendButtonState {
        SendButtonStateNormal,
        SendButtonStateAck
    }

    /**
     * Callbacks from the bar to its host. The search activity treats the sendClicked result as
     * whether a message was actually sent.
     */
    public interface ThreadComposeListener {
        boolean sendClicked();

        void cameraClicked();

        void stickerClicked();

        void commendClicked();

        void textClicked();

        void textChanged();

        void editTextClicked();

        void ackClicked();

        void recordVideoClicked();

        void filmVideoClicked();

        void galleryClicked();
    }
}
