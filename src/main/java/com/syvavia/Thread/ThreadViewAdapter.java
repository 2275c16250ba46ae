/*
 * Renders a chat thread's messages as ListView rows with sticky day headers, reading rows from a
 * MessageCollection instead of ArrayAdapter's own list. getItemViewType maps each message to one
 * of twelve row layouts by message type and sender. getView inflates or recycles the holder for
 * that layout and fills in text, media, sync state and stack styling. notifyDataSetChanged first
 * runs calculateMessageStackPosition, whose per-row top, bottom or default markers decide names,
 * avatars, bubble tails and margins in getView. setRealm must be called before rows are drawn, and
 * avatar taps, resend icons and edit callbacks are forwarded to the ThreadOptionsListener set
 * through setAvatarClickListener.
 */
package com.syvavia.Thread;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvavia.App.Analytics;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.Collections.MessageCollection;
import com.syvavia.Models.Commendation;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.User;
import com.syvavia.Models.UserDB;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.DateFormatter;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.GlideUtil;
import com.syvavia.eko.Utils.ImageUtil;
import com.syvavia.eko.Utils.LocalMediaStore;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.CommendBorderView;
import com.syvavia.eko.intent.ReadMoreIntent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import io.realm.Realm;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

/**
 * The adapter is its own View.OnClickListener, so a single instance handles every avatar tap.
 * StickyListHeadersAdapter adds the day headers through getHeaderId and getHeaderView.
 */
public class ThreadViewAdapter extends ArrayAdapter<MessageDB>
  implements View.OnClickListener, StickyListHeadersAdapter {

  /**
   * Alpha for a whole row while its message is pending or failed. Rows in sync state 0 are set
   * back to 1 because a recycled view may still carry the dimmed value.
   */
  private static final float PENDING_STATE_ALPHA = 0.75f;

  private static final String TAG = "THREADVIEW_ADAPTER";
  /**
   * Must be larger than the largest value getItemViewType returns, which is 11. ListView keeps one
   * recycling pool per type in the range 0 to TYPE_COUNT - 1.
   */
  private static final int TYPE_COUNT = 12;

  // View type is the message type * 2, plus 1 when the message is from someone else
  private static final int TEXT_MESSAGE_ME = 0;
  private static final int TEXT_MESSAGE_NOT_ME = 1;

  private static final int IMAGE_MESSAGE_ME = 2;
  private static final int IMAGE_MESSAGE_NOT_ME = 3;

  private static final int VDO_MESSAGE_ME = 10;
  private static final int VDO_MESSAGE_NOT_ME = 11;

  private static final int ACK_MESSAGE_ME = 4;
  private static final int ACK_MESSAGE_NOT_ME = 5;

  private static final int STICKER_MESSAGE_ME = 6;
  private static final int STICKER_MESSAGE_NOT_ME = 7;

  /**
   * Deleted and commendation rows each use one layout whoever sent them. getItemViewType returns
   * these values before the doubling rule is applied.
   */
  private static final int DELETED_MESSAGE = 8;
  private static final int COMMENDATION = 9;

  /**
   * Values stored per row in messageStackPositions. MESSAGE_DEFAULT is 0, so a freshly allocated
   * array starts with every row marked as the middle of a stack.
   */
  private static final int MESSAGE_DEFAULT = 0;
  private static final int MESSAGE_TOP_STACK = 1;
  private static final int MESSAGE_BOTTOM_STACK = 2;

  /**
   * Every MessageDB is wrapped in a Message through this Realm, both for view types and for
   * binding, so it must be set before the list draws.
   */
  private Realm realm;
  /**
   * One entry per row, filled by calculateMessageStackPosition. getView indexes it by position, so
   * it must be rebuilt whenever the message count changes or reads go out of bounds.
   */
  private int[] messageStackPositions = null;
  /**
   * Reused by getHeaderId for every header lookup instead of allocating a Calendar per call. The
   * constructor sets its time zone to the device default.
   */
  private Calendar calendar = Calendar.getInstance();
  private ThreadOptionsListener delegate;
  /**
   * Pixel height for the commendation row's sticker-and-avatar container. It is read only when
   * that row's view is first inflated.
   */
  private int commendationHeight;
  private MessageCollection collection;
  /**
   * Built once in the constructor and assigned to every other-user text bubble, so all those rows
   * hold the same params object. Changing a field on it changes every row that uses it.
   */
  private final FrameLayout.LayoutParams messageSomeoneParams;
  private final FrameLayout.LayoutParams messageSomeoneAvatarParams;
  private final FrameLayout.LayoutParams deletedMessageParams;
  private final FrameLayout.LayoutParams deletedMessageAvatarParams;

  /**
   * Converts fixed dp values and dimension resources to pixels once. Other-user rows get a 66 dp
   * left margin next to the avatar and a 50 dp right margin. The avatar variants raise the top
   * margin to 24 dp for the first bubble of a stack, which is the bubble shown under the name.
   */
  public ThreadViewAdapter(final Context context, MessageCollection collection) {
    // The base ArrayAdapter list is given no items. getItem and getCount are overridden to read
    // collection instead.
    super(context, R.layout.message_text_me);
    this.collection = collection;

    int marginTop = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_one_dp);
    int horizontalMargin =
      getContext().getResources().getDimensionPixelOffset(R.dimen.message_horizontal_margin);
    int leftMarginAvatar = Utilities.dp(66, getContext());
    int rightMarginMessage = Utilities.dp(50, getContext());

    messageSomeoneParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    messageSomeoneParams.setMargins(leftMarginAvatar, marginTop, rightMarginMessage, marginTop);

    messageSomeoneAvatarParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    messageSomeoneAvatarParams.setMargins(
      leftMarginAvatar, Utilities.dp(24, getContext()), rightMarginMessage, marginTop);

    int marginTopDeleted =
      getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal);
    deletedMessageParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    deletedMessageParams.setMargins(
      leftMarginAvatar, marginTopDeleted, horizontalMargin, marginTopDeleted);

    // Only the avatar variant carries Gravity.LEFT, because getView shows an avatar on a deleted
    // row only for another user. The plain variant is copied in getView and given a side per row.
    deletedMessageAvatarParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.LEFT);
    deletedMessageAvatarParams.setMargins(
      leftMarginAvatar, Utilities.dp(24, getContext()), horizontalMargin, marginTopDeleted);

    calendar.setTimeZone(TimeZone.getDefault());
  }

  @Override
  public int getViewTypeCount() {
    return TYPE_COUNT;
  }

  /**
   * Must be called before commendation rows are inflated. Views recycled from earlier keep the
   * height they were built with.
   */
  public void setCommendationHeight(int commendationHeight) {
    this.commendationHeight = commendationHeight;
  }

  @Override
  public MessageDB getItem(int position) {
    return collection.messageForIndex(position);
  }

  @Override
  public int getCount() {
    return collection.messageCount();
  }

  public void setRealm(Realm realm) {
    this.realm = realm;
  }

  /**
   * Marks where each run of consecutive messages from one sender on one calendar day begins and
   * ends. Another user's run gets MESSAGE_TOP_STACK on its first row, where getView shows name and
   * avatar. The user's own run gets MESSAGE_BOTTOM_STACK on its last row, where getView draws the
   * bubble tail. Every other row keeps MESSAGE_DEFAULT.
   */
  public void calculateMessageStackPosition() {
    // Allocated before the empty check, so readers see an array sized to the current count even
    // when that count is zero.
    messageStackPositions = new int[collection.messageCount()];

    if (collection.messageCount() == 0) {
      return;
    }

    // With a single message there is no neighbour to compare. The user's own message gets the
    // tailed bottom style, and anything else, including a null entry, opens a stack.
    if (collection.messageCount() == 1) {
      if (collection.messageForIndex(0) != null
          && new Message(realm, collection.messageForIndex(0)).isMine()) {
        messageStackPositions[0] =
          MESSAGE_BOTTOM_STACK;
      } else {
        messageStackPositions[0] = MESSAGE_TOP_STACK;
      }

      return;
    }

    Calendar lastMessageCreatedCal = Calendar.getInstance();
    Calendar currentMessageCreatedCal = Calendar.getInstance();

    // last and its calendar trail current by one index through the loop, so each row is compared
    // only with the row before it.
    MessageDB last = getItem(0);
    MessageDB current = null;
    lastMessageCreatedCal.setTimeInMillis(last.getCreated());

    // Initial first item check
    if (!new Message(realm, last).getUser().isSelf()) {
      // The first row opens a stack only for another user's message. An own first message stays
      // default unless a later split or the end of the list marks it bottom.
      messageStackPositions[0] = MESSAGE_TOP_STACK;
    }
    for (int i = 1; i < collection.messageCount(); i++) {
      current = getItem(i);
      currentMessageCreatedCal.setTimeInMillis(current.getCreated());
      // Messages are from a different user or send on a different day
      if ((current.getUid() != null && !current.getUid().equals(last.getUid()))
          || compareDates(currentMessageCreatedCal, lastMessageCreatedCal) != 0) {
        // This row starts a new run when its uid differs from the previous row's or compareDates
        // finds a different day. A null uid on the current row is never treated as a sender
        // change, so only the day can split it.
        messageStackPositions[i] = MESSAGE_TOP_STACK;
        // Only the user's own messages get a bottom marker, and this can overwrite a top marker
        // set one iteration earlier. Example: uids me, me, other, other on one day give default,
        // bottom, top, default.
        if (new Message(realm, last).getUser().isSelf()) {
          messageStackPositions[i - 1] =
            MESSAGE_BOTTOM_STACK;
        }
      }
      last = current;
      lastMessageCreatedCal.setTimeInMillis(current.getCreated());
    }

    if (current == null) {
      return;
    }
    // After the loop, last holds the final row. If it is the user's own message, it closes its run
    // with the tail.
    if (new Message(realm, last).getUser().isSelf()) {
      messageStackPositions[collection.messageCount() - 1] =
        MESSAGE_BOTTOM_STACK;
    }
  }

  @Override
  public boolean isEnabled(int position) {
    // Rows for another user's sticker or acknowledgement, and all deleted rows, report disabled.
    // ListView then does not treat them as clickable or selectable items.
    int viewType = getItemViewType(position);
    return viewType != STICKER_MESSAGE_NOT_ME && viewType != ACK_MESSAGE_NOT_ME
      && viewType != DELETED_MESSAGE;
  }

  @Override
  public int getItemViewType(int position) {
    // Deleted messages are checked first, so they share one row type whatever their message type
    // or sender.
    MessageDB messageDB = getItem(position);
    if (messageDB.isDeleted()) {
      return DELETED_MESSAGE;
    }

    Message msg = new Message(realm, messageDB);

    int viewType;
    if (msg.getType() == Message.MESSAGE_TYPE_COMMENDATION) {
      viewType = COMMENDATION;
    } else if (msg.getUser().db == null) {
      viewType = msg.getType() * 2;
    } else {
      viewType = msg.getType() * 2 + (msg.getUser().isSelf() ? 0 : 1);
    }
    return viewType;
  }

  @Override
  public void notifyDataSetChanged() {
    // Stack markers are recomputed before the base class notifies the ListView, so the redraw that
    // follows reads positions for the new data.
    calculateMessageStackPosition();
    super.notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    // convertView is reused only when its tag holds the holder class for the current row type.
    // Otherwise a fresh layout is inflated, its child views are looked up once, and the holder is
    // stored in the tag for later rebinds.
    View view = convertView;
    int viewType = getItemViewType(position);

    switch (viewType) {
      case TEXT_MESSAGE_ME: {
        TextMeHolder holder;
        if (view == null || !(view.getTag() instanceof TextMeHolder)) {
          view = LayoutInflater.from(getContext()).inflate(R.layout.message_text_me, parent, false);
          holder = new TextMeHolder();

          holder.text = (TextView) view.findViewById(R.id.message);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.status = (ImageView) view.findViewById(R.id.status);
          holder.failedIcon = (ImageView) view.findViewById(R.id.failedIcon);

          holder.bubble = (MessageRelativeLayout) view.findViewById(R.id.bubble);
          holder.progressBarStatus = (ProgressBar) view.findViewById(R.id.progressBarStatus);
          holder.readMore = (LinearLayout) view.findViewById(R.id.read_more);

          view.setTag(holder);
        } else {
          holder = (TextMeHolder) view.getTag();
        }

        final MessageDB messageDB = getItem(position);
        // A created time of 0 leaves the time label blank. When lastEdited is set, the created
        // text is followed by " (", the edited_on string, the edit time and ")". Only that
        // appended part is italic: if the created text is 5 characters long, the italic span runs
        // from index 5 to the end.
        if (messageDB.getCreated() != 0) {
          String createdDay = DateFormatter.formatDay(messageDB.getCreated());
          if (messageDB.getLastEdited() == 0) {
            holder.time.setText(createdDay);
          } else {
            SpannableString editedDate = new SpannableString(
              createdDay
                + " ("
                + getContext().getString(R.string.edited_on)
                + DateFormatter.HomeViewDateFormat(messageDB.getLastEdited())
                + ")");
            editedDate.setSpan(
              new StyleSpan(Typeface.ITALIC), createdDay.length(), editedDate.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editedDate.setSpan(Typeface.DEFAULT, 0, createdDay.length(),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.time.setText(editedDate);
          }
        } else {
          holder.time.setText("");
        }
        // Empty data gives an empty bubble and skips decryption. Otherwise KMS decrypts the
        // payload with the message id before it is shown.
        if (TextUtils.isEmpty(messageDB.getData())) {
          holder.text.setText("");
        } else {
          String realText = KMS.get().decrypt(messageDB.get_id(), messageDB.getData());
          int maxTextLength =
            getContext().getResources().getInteger(R.integer.max_text_message_length);
          // Over-long text is cut to maxTextLength minus 200 characters plus "...". Both the text
          // and the read-more bar then open the full message by id. With a limit of 1000, a
          // 1500-character message shows its first 800 characters.
          if (realText.length() > maxTextLength) {
            final String msgId = messageDB.get_id();
            holder.readMore.setVisibility(View.VISIBLE);
            holder.text.setText(realText.substring(0, maxTextLength - 200) + "...");
            holder.text.setOnClickListener(new ClickListener(msgId).getListener());
            // Long clicks on the text are cleared on both paths. The click listener is also reset
            // on the short path, so a recycled view does not keep a read-more link from an earlier
            // row.
            holder.text.setOnLongClickListener(null);
            holder.readMore.setOnClickListener(new ClickListener(msgId).getListener());
          } else {
            holder.readMore.setVisibility(View.GONE);
            holder.text.setText(realText);
            holder.text.setOnClickListener(null);
            holder.text.setOnLongClickListener(null);
          }
        }
        // The bubble is told whether it ends a stack. The same marker picks the tailed background
        // on the next lines.
        holder.bubble.setIsBottomStack(messageStackPositions[position] == MESSAGE_BOTTOM_STACK);

        int drawable =
          messageStackPositions[position] == MESSAGE_BOTTOM_STACK
            ? R.drawable.message_bubble_mine_tail : R.drawable.message_bubble_mine;
        holder.bubble.setBackgroundResource(drawable);
        int horizontalMargin =
          getContext().getResources().getDimensionPixelOffset(R.dimen.message_horizontal_margin);
        // The top margin is padding_normal for the first bubble of a stack and one dp otherwise.
        // The right margin is the standard horizontal margin less one dp when the tailed
        // background is drawn.
        int marginTop;

        // Margin top
        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          marginTop = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal);
        } else {
          marginTop = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_one_dp);
        }

        // Margin  Right
        RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.bubble.getLayoutParams();
        int marginRight = messageStackPositions[position] == MESSAGE_BOTTOM_STACK
          ? getContext().getResources().getDimensionPixelOffset(R.dimen.padding_one_dp) : 0;
        horizontalMargin -= marginRight;
        params.setMargins(0, marginTop, horizontalMargin,
                          getContext().getResources()
                                      .getDimensionPixelOffset(R.dimen.padding_one_dp));

        // Selector and states
        if (messageDB.getSyncState() == 0) {
          holder.failedIcon.setVisibility(View.INVISIBLE);
          holder.status.setVisibility(View.VISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(1);
        }

        // Sync state 0 shows the sent status at full opacity, 1 and 2 show a spinner, and 3 shows
        // the failed icon tagged with the message id. Each handled state sets every indicator's
        // visibility because the view may be recycled from a row in another state. Any other value
        // leaves the recycled indicators as they were.
        if (messageDB.getSyncState() == 2
            || messageDB.getSyncState() == 1) {
          holder.failedIcon.setVisibility(View.INVISIBLE);
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.VISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        } else if (messageDB.getSyncState() == 3) {
          holder.failedIcon.setVisibility(View.VISIBLE);
          holder.failedIcon.setTag(messageDB.get_id());
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        }
        // The resend listener reads the message id from the icon's tag at click time. Nothing
        // happens if the tag or the delegate is missing.
        holder.failedIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (view.getTag() != null && null != delegate) {
              delegate.onMessageResend((String) view.getTag());
            }
          }
        });
        // The runnable captures this call's position, so a recycled bubble gets a fresh callback
        // each time it is bound. It hands position + 1, not the adapter position, to
        // onMessageEdit.
        holder.bubble.setCallback(new Runnable() {
          @Override
          public void run() {
            if (null != delegate) {
              delegate.onMessageEdit(position + 1);
            }
          }
        });
      }
      break;
      case TEXT_MESSAGE_NOT_ME: {
        TextSomeoneHolder holder;
        if (view == null || !(view.getTag() instanceof TextSomeoneHolder)) {
          view =
            LayoutInflater.from(getContext()).inflate(R.layout.message_text_someone, parent, false);

          holder = new TextSomeoneHolder();

          holder.text = (TextView) view.findViewById(R.id.message);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          holder.avatar.setOnClickListener(this);
          holder.bubble = (RelativeLayout) view.findViewById(R.id.bubble);
          holder.readMore = (LinearLayout) view.findViewById(R.id.read_more);

          view.setTag(holder);
        } else {
          holder = (TextSomeoneHolder) view.getTag();
        }

        final MessageDB messageDB = getItem(position);
        // The Message wrapper is needed here for the sender's User record, which supplies the
        // name, position text, avatar and level.
        final Message message = new Message(realm, messageDB);
        if (TextUtils.isEmpty(messageDB.getData())) {
          holder.text.setText("");
        } else {
          String realText = KMS.get().decrypt(messageDB.get_id(), messageDB.getData());
          int maxTextLength =
            getContext().getResources().getInteger(R.integer.max_text_message_length);
          if (realText.length() > maxTextLength) {
            final String msgId = messageDB.get_id();
            holder.readMore.setVisibility(View.VISIBLE);
            holder.text.setText(realText.substring(0, maxTextLength - 200) + "...");
            holder.text.setOnClickListener(new ClickListener(msgId).getListener());
            holder.text.setOnLongClickListener(null);
            holder.readMore.setOnClickListener(new ClickListener(msgId).getListener());
          } else {
            holder.readMore.setVisibility(View.GONE);
            holder.text.setText(realText);
            holder.text.setOnClickListener(null);
            holder.text.setOnLongClickListener(null);
          }
        }
        if (messageDB.getCreated() != 0) {
          String createdDay = DateFormatter.formatDay(messageDB.getCreated());
          if (messageDB.getLastEdited() == 0) {
            holder.time.setText(createdDay);
          } else {
            SpannableString editedDate = new SpannableString(
              createdDay
                + " ("
                + getContext().getString(R.string.edited_on)
                + DateFormatter.HomeViewDateFormat(messageDB.getLastEdited())
                + ")");
            editedDate.setSpan(
              new StyleSpan(Typeface.ITALIC), createdDay.length(), editedDate.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editedDate.setSpan(Typeface.DEFAULT, 0, createdDay.length(),
                               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.time.setText(editedDate);
          }
        } else {
          holder.time.setText("");
        }
        User user = message.getUser();
        // Only the first message of a stack shows the sender line and the avatar. The sender line
        // is the short name, plus ", " and the position text when one is stored. The avatar is
        // loaded from a URL built by FrescoUtils.appendResizeUrl for avatar_width_height_in_thread
        // pixels.
        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          holder.name.setText(
            TextUtils.isEmpty(user.db.getPosition()) ? user.shortName()
              : user.shortName() + ", " + user.db.getPosition());
          holder.name.setVisibility(View.VISIBLE);
          holder.avatar.setImageURI(
            FrescoUtils.appendResizeUrl(user.db.getAvatar(), getContext().getResources()
                                                                         .getDimensionPixelSize(
                                                                           R.dimen.avatar_width_height_in_thread)));
          holder.avatar.setVisibility(View.VISIBLE);

          // Switching between the two shared params objects sets the bubble's top margin: 24 dp
          // below the name and avatar on a stack's first message, and one dp next to the message
          // above otherwise.
          holder.bubble.setLayoutParams(messageSomeoneAvatarParams);
          ((View) holder.avatar.getParent()).setPadding(
            0, getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal), 0, 0);
        } else {
          holder.name.setVisibility(View.GONE);
          holder.avatar.setVisibility(View.GONE);

          holder.bubble.setLayoutParams(messageSomeoneParams);
          ((View) holder.avatar.getParent()).setPadding(0, 0, 0, 0);
        }
        // The avatar's tag holds the sender uid that onClick passes to the delegate. A border is
        // drawn only for users whose level is above 0.
        holder.avatar.setTag(messageDB.getUid());
        holder.avatar.setDrawBorder(user.db.getLevel() > 0);
      }
      break;

      case IMAGE_MESSAGE_ME: {
        ImageMeHolder holder;
        if (view == null || !(view.getTag() instanceof ImageMeHolder)) {
          view = LayoutInflater.from(getContext()).inflate(R.layout.message_image_me, parent, false);
          holder = new ImageMeHolder();

          holder.image = (ImageView) view.findViewById(R.id.image);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.status = (ImageView) view.findViewById(R.id.status);
          holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
          holder.progressBarStatus = (ProgressBar) view.findViewById(R.id.progressBarStatus);
          holder.imageContainer = (FrameLayout) view.findViewById(R.id.imageContainer);
          holder.options = (MessageRelativeLayout) view.findViewById(R.id.options);

          view.setTag(holder);
        } else {
          holder = (ImageMeHolder) view.getTag();
        }
        MessageDB msgDB = getItem(position);
        // A stored ratio of 0 is treated as square. Any other value goes to clampRatio as is.
        double ratio = 1;
        if (msgDB.getRatio() != 0) {
          ratio = msgDB.getRatio();
        }
        WidthHeight widthHeight = clampRatio(ratio);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
        params.height = widthHeight.height;
        params.width = widthHeight.width;

        // A copy held in LocalMediaStore for this message id is shown first when present.
        // Otherwise the remote image id in data is used.
        Uri localUri = LocalMediaStore.getInstance().getUriForId(msgDB.get_id());

        loadImage(holder.image, localUri, msgDB.getData());
        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));
        //Selector and States
        if (msgDB.getSyncState() == 0) {
          // Unlike text rows, pending image uploads in states 1 and 2 stay fully opaque. Only
          // state 3 dims the row. This layout has no failed icon to show.
          holder.status.setVisibility(View.VISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(1);
        } else if (msgDB.getSyncState() == 2
                   || msgDB.getSyncState() == 1) {
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.VISIBLE);
          view.setAlpha(1);
        } else if (msgDB.getSyncState() == 3) {
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        }
        ((View) holder.imageContainer.getParent()).setPadding(0,
                                                              messageStackPositions[position]
                                                                == MESSAGE_TOP_STACK
                                                                ? getContext().getResources()
                                                                              .getDimensionPixelOffset(
                                                                                R.dimen.padding_normal)
                                                                : 0, 0, 0);

        // The options layout calls back with position + 1 for editing, in the same way as the text
        // bubble.
        holder.options.setCallback(new Runnable() {
          @Override
          public void run() {
            if (null != delegate) {
              delegate.onMessageEdit(position + 1);
            }
          }
        });
      }
      break;

      case IMAGE_MESSAGE_NOT_ME: {
        ImageSomeoneHolder holder;
        if (view == null || !(view.getTag() instanceof ImageSomeoneHolder)) {
          view = LayoutInflater.from(getContext())
                               .inflate(R.layout.message_image_someone, parent, false);
          holder = new ImageSomeoneHolder();
          holder.image = (ImageView) view.findViewById(R.id.image);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          holder.avatar.setOnClickListener(this);
          holder.imageContainer = view.findViewById(R.id.imageContainer);
          holder.gradient = (FrameLayout) view.findViewById(R.id.gradient);

          view.setTag(holder);
        } else {
          holder = (ImageSomeoneHolder) view.getTag();
        }
        MessageDB msgDB = getItem(position);

        Message message = new Message(realm, msgDB);
        User user = message.getUser();

        // The stored ratio goes straight to clampRatio, which turns 0 or negative values into a
        // square.
        WidthHeight widthHeight = clampRatio(msgDB.getRatio());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
        params.height = widthHeight.height;
        params.width = widthHeight.width;

        // The gradient overlay gets the same width as the clamped image, so it covers exactly the
        // picture.
        holder.gradient.getLayoutParams().width = widthHeight.width;
        // Other users' images are loaded from the remote id only, because no local URI is passed.
        loadImage(holder.image, null, msgDB.getData());
        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));

        FrameLayout.LayoutParams imageContainerParams =
          (FrameLayout.LayoutParams) holder.imageContainer.getLayoutParams();
        // The image container is inset 66 dp on both sides. Its top margin is 24 dp on the first
        // message of a stack, where the name line is shown, and 4 dp otherwise.
        int margin = Utilities.dp(66, getContext());
        imageContainerParams.setMargins(margin,
                                        messageStackPositions[position] == MESSAGE_TOP_STACK
                                          ? Utilities.dp(24, getContext())
                                          : Utilities.dp(4, getContext()), margin,
                                        Utilities.dp(4, getContext()));

        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          holder.name.setText(
            TextUtils.isEmpty(user.db.getPosition()) ? user.shortName()
              : user.shortName() + ", " + user.db.getPosition());
          holder.name.setVisibility(View.VISIBLE);
          // This avatar takes the plain image URL from ImageUtil instead of the resized URL used
          // by the text and ack rows.
          holder.avatar.setImageURI(
            Uri.parse(ImageUtil.getImageUrlFromId(user.db.getAvatar())));
          holder.avatar.setVisibility(View.VISIBLE);
          ((View) holder.avatar.getParent()).setPadding(
            0, getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal), 0, 0);
        } else {
          holder.name.setVisibility(View.GONE);
          holder.avatar.setVisibility(View.GONE);

          ((View) holder.avatar.getParent()).setPadding(0, 0, 0, 0);
        }
        holder.avatar.setTag(msgDB.getUid());
        holder.avatar.setDrawBorder(user.db.getLevel() > 0);
      }
      break;

      case ACK_MESSAGE_ME: {
        AckMeHolder holder;
        if (view == null || !(view.getTag() instanceof AckMeHolder)) {
          view =
            LayoutInflater.from(getContext()).inflate(R.layout.message_ack_me, parent, false);
          holder = new AckMeHolder();

          holder.ack = (ImageView) view.findViewById(R.id.ack);
          holder.progressBarStatus = (ProgressBar) view.findViewById(R.id.progressBarStatus);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.container = (MessageRelativeLayout) view.findViewById(R.id.container);
          holder.failedIcon = (ImageView) view.findViewById(R.id.failedIcon);

          view.setTag(holder);
        } else {
          holder = (AckMeHolder) view.getTag();
        }

        final MessageDB msgDB = getItem(position);
        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));
        //Selector and States
        if (msgDB.getSyncState() == 0) {
          holder.failedIcon.setVisibility(View.GONE);
          holder.progressBarStatus.setVisibility(View.GONE);
          holder.time.setVisibility(View.VISIBLE);
          view.setAlpha(1);
        }

        // While an acknowledgement is pending or failed, the time label is hidden and the spinner
        // or failed icon takes its place. States 1 and 2 also dim the row here.
        if (msgDB.getSyncState() == 2
            || msgDB.getSyncState() == 1) {
          holder.failedIcon.setVisibility(View.GONE);
          holder.time.setVisibility(View.GONE);
          holder.progressBarStatus.setVisibility(View.VISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        } else if (msgDB.getSyncState() == 3) {
          holder.failedIcon.setVisibility(View.VISIBLE);
          holder.failedIcon.setTag(msgDB.get_id());
          holder.time.setVisibility(View.GONE);
          holder.progressBarStatus.setVisibility(View.GONE);
          view.setAlpha(PENDING_STATE_ALPHA);
        }
        // Acknowledgement size comes from dimension resources. The last own ack of a stack grows
        // by one padding_one_dp in each direction, uses the tail icon and has a 6 dp right margin
        // instead of 7 dp.
        int height =
          getContext().getResources().getDimensionPixelOffset(R.dimen.ack_in_thread_height);
        int width = getContext().getResources().getDimensionPixelOffset(R.dimen.ack_in_thread_width);
        int offset = getContext().getResources().getDimensionPixelOffset(R.dimen.padding_one_dp);
        RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.ack.getLayoutParams();

        //ack
        if (messageStackPositions[position] == MESSAGE_BOTTOM_STACK) {
          params.height = height + offset;
          params.width = width + offset;

          params.setMargins(offset,
                            messageStackPositions[position] == MESSAGE_TOP_STACK
                              ? getContext().getResources()
                                            .getDimensionPixelOffset(R.dimen.padding_normal)
                              : 0, Utilities.dp(6, getContext()), offset);
          holder.ack.setImageResource(R.drawable.ic_ack_tail);
        } else {
          params.height = height;
          params.width = width;

          params.setMargins(offset,
                            messageStackPositions[position] == MESSAGE_TOP_STACK
                              ? getContext().getResources()
                                            .getDimensionPixelOffset(R.dimen.padding_normal)
                              : 0, Utilities.dp(7, getContext()), offset);

          holder.ack.setImageResource(R.drawable.ic_ack);
        }

        holder.failedIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            if (view.getTag() != null && null != delegate) {
              delegate.onMessageResend((String) view.getTag());
            }
          }
        });

        // As in the other own rows, the container reports position + 1 to onMessageEdit.
        holder.container.setCallback(new Runnable() {
          @Override
          public void run() {
            if (null != delegate) {
              delegate.onMessageEdit(position + 1);
            }
          }
        });
      }
      break;

      case ACK_MESSAGE_NOT_ME: {
        AckSomeoneHolder holder;
        if (view == null || !(view.getTag() instanceof AckSomeoneHolder)) {
          view =
            LayoutInflater.from(getContext()).inflate(R.layout.message_ack_someone, parent, false);
          holder = new AckSomeoneHolder();

          holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          holder.avatar.setOnClickListener(this);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.ack = (ImageView) view.findViewById(R.id.ack);

          view.setTag(holder);
        } else {
          holder = (AckSomeoneHolder) view.getTag();
        }

        final MessageDB msgDB = getItem(position);
        final Message message = new Message(realm, msgDB);
        final User user = message.getUser();

        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));
        // The name and avatar are shown on the first row of another user's stack and hidden on the
        // rest, with the avatar parent's top padding set to match.
        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          holder.name.setText(
            TextUtils.isEmpty(user.db.getPosition()) ? user.shortName()
              : user.shortName() + ", " + user.db.getPosition());

          holder.avatar.setImageURI(
            FrescoUtils.appendResizeUrl(user.db.getAvatar(), getContext().getResources()
                                                                         .getDimensionPixelSize(
                                                                           R.dimen.avatar_width_height_in_thread)));

          holder.name.setVisibility(View.VISIBLE);
          holder.avatar.setVisibility(View.VISIBLE);
          ((View) holder.avatar.getParent()).setPadding(
            0, getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal), 0, 0);
        } else {
          holder.name.setVisibility(View.GONE);
          holder.avatar.setVisibility(View.GONE);

          ((View) holder.avatar.getParent()).setPadding(0, 0, 0, 0);
        }
        holder.avatar.setTag(msgDB.getUid());
        holder.avatar.setDrawBorder(user.db.getLevel() > 0);
      }
      break;

      case STICKER_MESSAGE_ME: {
        StickerMeHolder holder;
        if (view == null || !(view.getTag() instanceof StickerMeHolder)) {
          view =
            LayoutInflater.from(getContext()).inflate(R.layout.message_sticker_me, parent, false);
          holder = new StickerMeHolder();

          holder.sticker = (SimpleDraweeView) view.findViewById(R.id.sticker);
          holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
          holder.status = (ImageView) view.findViewById(R.id.status);
          holder.progressBarStatus = (ProgressBar) view.findViewById(R.id.progressBarStatus);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.failedIcon = (ImageView) view.findViewById(R.id.failedIcon);
          holder.container = (MessageRelativeLayout) view.findViewById(R.id.container);

          view.setTag(holder);
        } else {
          holder = (StickerMeHolder) view.getTag();
        }
        final MessageDB msgDB = getItem(position);
        final Message message = new Message(realm, msgDB);
        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));

        // The sticker size scales the base sticker dimension on both sides, and the ratio then
        // stretches only the width. Example: size 1, a 100 px base and ratio 1.5 give 150 by 100
        // px.
        double size = message.getStickerSize();
        double ratio = message.getStickerRatio();
        double width =
          size * getContext().getResources().getDimensionPixelSize(R.dimen.sticker_in_thread_width_height);
        double height =
          size * getContext().getResources().getDimensionPixelSize(R.dimen.sticker_in_thread_width_height);

        width *= ratio;
        // The container's right offset is the computed sticker width plus 12 dp.
        holder.container.setRightOffset((int) (width + Utilities.dp(12, getContext())));

        RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.sticker.getLayoutParams();

        params.height = (int) height;
        params.width = (int) width;
        // The progress bar is given the sticker's own params object, so both views share one size.
        // The bar is then scaled to 30% within that box.
        holder.progressBar.setLayoutParams(params);

        holder.progressBar.setScaleX(0.3f);
        holder.progressBar.setScaleY(0.3f);

        String stickerPath = msgDB.getData();

        // The sticker data holds a path that FrescoUtils turns into a controller for the drawee.
        holder.sticker.setController(FrescoUtils.draweeControllerForStickerPath(
          stickerPath, holder.sticker));

        //Selector and States
        if (msgDB.getSyncState() == 0) {
          holder.failedIcon.setVisibility(View.GONE);
          holder.status.setVisibility(View.VISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(1);
        }

        // The sticker row dims for pending and failed states alike. State 3 also tags the failed
        // icon with the message id for resend.
        if (msgDB.getSyncState() == 2
            || msgDB.getSyncState() == 1) {
          holder.failedIcon.setVisibility(View.GONE);
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.VISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        } else if (msgDB.getSyncState() == 3) {
          holder.failedIcon.setVisibility(View.VISIBLE);
          holder.failedIcon.setTag(msgDB.get_id());
          holder.status.setVisibility(View.INVISIBLE);
          holder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        }

        holder.failedIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (view.getTag() != null && null != delegate) {
              delegate.onMessageResend((String) view.getTag());
            }
          }
        });

        holder.container.setCallback(new Runnable() {
          @Override
          public void run() {
            if (null != delegate) {
              delegate.onMessageEdit(position + 1);
            }
          }
        });
      }
      break;

      case STICKER_MESSAGE_NOT_ME: {
        StickerSomeoneHolder holder;
        if (view == null || !(view.getTag() instanceof StickerSomeoneHolder)) {
          view =
            LayoutInflater.from(getContext()).inflate(R.layout.message_sticker_someone, parent, false);
          holder = new StickerSomeoneHolder();
          holder.sticker = (SimpleDraweeView) view.findViewById(R.id.sticker);
          holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
          holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          holder.avatar.setOnClickListener(this);
          holder.name = (TextView) view.findViewById(R.id.name);
          holder.time = (TextView) view.findViewById(R.id.time);
          view.setTag(holder);
        } else {
          holder = (StickerSomeoneHolder) view.getTag();
        }

        final MessageDB msgDB = getItem(position);
        final Message message = new Message(realm, msgDB);
        User user = message.getUser();

        holder.time.setText(DateFormatter.formatDay(msgDB.getCreated()));

        double size = message.getStickerSize();
        double ratio = message.getStickerRatio();

        double width =
          size * getContext().getResources().getDimensionPixelSize(R.dimen.sticker_in_thread_width_height);
        double height =
          size * getContext().getResources().getDimensionPixelSize(R.dimen.sticker_in_thread_width_height);

        // In this row a negative ratio scales the height and any other ratio scales the width.
        // Example: ratio 2, a 100 px base and size 1 give a sticker of 200 by 100 px.
        if (ratio < 0) {
          height *= ratio;
        } else {
          width *= ratio;
        }

        RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) holder.sticker.getLayoutParams();

        params.height = (int) height;
        params.width = (int) width;
        // As in the own-sticker row, the progress bar shares the sticker's params object and so
        // matches its size.
        holder.progressBar.setLayoutParams(params);

        holder.progressBar.setScaleX(0.3f);
        holder.progressBar.setScaleY(0.3f);

        String stickerPath = msgDB.getData();

        holder.sticker.setController(FrescoUtils.draweeControllerForStickerPath(
          stickerPath, holder.sticker));

        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          holder.name.setText(
            TextUtils.isEmpty(user.db.getPosition()) ? user.shortName()
              : user.shortName() + ", " + user.db.getPosition());

          holder.avatar.setImageURI(
            FrescoUtils.appendResizeUrl(user.db.getAvatar(), getContext().getResources()
                                                                         .getDimensionPixelSize(
                                                                           R.dimen.avatar_width_height_in_thread)));
          holder.name.setVisibility(View.VISIBLE);
          holder.avatar.setVisibility(View.VISIBLE);
        } else {
          holder.name.setVisibility(View.GONE);
          holder.avatar.setVisibility(View.GONE);
        }
        holder.avatar.setTag(msgDB.getUid());
        holder.avatar.setDrawBorder(user.db.getLevel() > 0);
      }
      break;

      case DELETED_MESSAGE: {
        DeletedMessageHolder holder;
        if (view == null || !(view.getTag() instanceof DeletedMessageHolder)) {
          view = LayoutInflater.from(getContext()).inflate(
            R.layout.deleted_text_view, parent, false);
          holder = new DeletedMessageHolder();
          holder.deletedText = (TextView) view.findViewById(R.id.deletedText);
          holder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          holder.avatar.setOnClickListener(this);
          holder.name = (TextView) view.findViewById(R.id.name);
          view.setTag(holder);
        } else {
          holder = (DeletedMessageHolder) view.getTag();
        }

        MessageDB msgDB = getItem(position);
        Message message = new Message(realm, msgDB);
        User user = message.getUser();
        // The label starts with a word for the message type from getTypeAsText. It then adds
        // either deleted_on with the formatted deletion time, taken from lastEdited, or the plain
        // deleted string when lastEdited is 0.
        StringBuilder deletedText = new StringBuilder();
        deletedText.append(getTypeAsText(message.getType()));
        if (msgDB.getLastEdited() != 0) {
          deletedText.append(
            getContext().getString(R.string.deleted_on)
              + DateFormatter.HomeViewDateFormat(msgDB.getLastEdited()));
        } else {
          deletedText.append(getContext().getString(R.string.deleted));
        }
        holder.deletedText.setText(deletedText.toString());
        ((View) holder.avatar.getParent()).setPadding(
          0, messageStackPositions[position] == MESSAGE_TOP_STACK
            ? getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal) : 0,
          0, 0);
        // The name and avatar appear only on the first row of a stack, for another user whose
        // record exists. Every other deleted row hides them.
        if (messageStackPositions[position] == MESSAGE_TOP_STACK && user.db != null
            && !message.getUser().isSelf()) {
          holder.name.setText(
            TextUtils.isEmpty(user.db.getPosition()) ? user.shortName()
              : user.shortName() + ", " + user.db.getPosition());
          holder.avatar.setImageURI(
            FrescoUtils.appendResizeUrl(user.db.getAvatar(), getContext().getResources()
                                                                         .getDimensionPixelSize(
                                                                           R.dimen.avatar_width_height_in_thread)));
          holder.name.setVisibility(View.VISIBLE);
          holder.avatar.setVisibility(View.VISIBLE);
          holder.deletedText.setLayoutParams(deletedMessageAvatarParams);
        } else {
          holder.name.setVisibility(View.GONE);
          holder.avatar.setVisibility(View.GONE);
          // Each row gets its own copy of the shared params, own rows aligned right and others'
          // rows left.
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) deletedMessageParams);
          // The user's own deleted rows sit on the right and everyone else's on the left.
          params.gravity = user.isSelf() ? Gravity.RIGHT : Gravity.LEFT;
          holder.deletedText.setLayoutParams(params);
        }
        holder.avatar.setTag(msgDB.getUid());
        // The border check allows for a missing user record, because deleted rows are drawn even
        // when user.db is null.
        holder.avatar.setDrawBorder(user.db != null && user.db.getLevel() > 0);
      }
      break;

      case COMMENDATION: {
        CommendationHolder holder;
        if (view == null || !(view.getTag() instanceof CommendationHolder)) {
          view = LayoutInflater.from(getContext())
                               .inflate(R.layout.message_commendation, parent, false);
          holder = new CommendationHolder();
          holder.root = view.findViewById(R.id.root);

          //Set the sticker+avatars container height
          holder.stickerAvatarContainer = view.findViewById(R.id.stickerAvatarContainer);
          holder.stickerAvatarContainer.getLayoutParams().height = commendationHeight;
          holder.senderAvatar = (CommendBorderView) view.findViewById(R.id.senderAvatar);
          holder.senderAvatar.setOnClickListener(this);
          holder.senderName = (TextView) view.findViewById(R.id.senderName);
          holder.receiverAvatar = (CommendBorderView) view.findViewById(R.id.receiverAvatar);
          holder.receiverAvatar.setOnClickListener(this);
          holder.receiverName = (TextView) view.findViewById(R.id.receiverName);
          holder.sticker = (ImageView) view.findViewById(R.id.sticker);
          holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
          holder.time = (TextView) view.findViewById(R.id.time);
          holder.readCommendation = (TextView) view.findViewById(R.id.readCommendation);
          // The link colour is set once at inflation from the network's accent colour. Recycled
          // rows keep it.
          holder.readCommendation.setTextColor(CustomNetworkValues.AccentColor());
          view.setTag(holder);
        } else {
          holder = (CommendationHolder) view.getTag();
        }

        MessageDB messageDB = getItem(position);
        Commendation commendation;
        // A null message, or one with no stored commendation, leaves the row's views as they were
        // last bound.
        if (messageDB != null) {
          Message message = new Message(realm, messageDB);
          commendation = message.getCommendation();
        } else {
          commendation = null;
        }

        if (commendation != null && commendation.db != null) {
          User senderUser = commendation.sender();
          User receiverUser = commendation.receiver();

          // Avatar
          holder.senderAvatar.setTag(senderUser.db.get_id());
          // Both avatars carry a user id as tag, so onClick can report which person was tapped.
          holder.receiverAvatar.setTag(receiverUser.db.get_id());

          holder.senderAvatar.setImageURI(FrescoUtils.appendResizeUrl(
            senderUser.db.getAvatar(), getContext().getResources()
                                                   .getDimensionPixelSize(
                                                     R.dimen.avatar_width_height_in_thread)));
          holder.senderAvatar.setDrawBorder(senderUser.db.getLevel() > 0);
          holder.senderName.setText(senderUser.shortName());

          holder.receiverAvatar.setImageURI(FrescoUtils.appendResizeUrl(
            receiverUser.db.getAvatar(), getContext().getResources()
                                                     .getDimensionPixelSize(
                                                       R.dimen.avatar_width_height_in_thread)));
          holder.receiverAvatar.setDrawBorder(receiverUser.db.getLevel() > 0);
          holder.receiverName.setText(receiverUser.shortName());

          // Background
          int color = Commendation.ColorForType(realm, commendation.db.getType());
          // The type's colour tints the root background by multiplication, so white areas of the
          // drawable take the colour and dark areas stay dark.
          holder.root.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

          // A commendation stored without a type has no first letter to capitalise.
          if (!TextUtils.isEmpty(commendation.db.getType())) {
            StringBuilder title = new StringBuilder(commendation.db.getType());
            title.setCharAt(0, Character.toUpperCase(title.charAt(0)));
          }

          // Time
          holder.time.setText(DateFormatter.HomeViewDateFormat(commendation.db.getCreated()));

          // The read link is shown only when the commendation has message text.
          holder.readCommendation.setVisibility(
            TextUtils.isEmpty(commendation.db.getMessage()) ? View.GONE : View.VISIBLE);

          // The commendation type also selects the sticker. Commendation.urlForType maps it to an
          // id, ImageUtil turns that into a URL, and Glide loads it.
          String stickerId = commendation.db.getType();
          if (stickerId != null) {
            stickerId = Commendation.urlForType(realm, stickerId);
            GlideUtil.load(getContext(), ImageUtil.getImageUrlFromId(stickerId)).into(holder.sticker);
          }
        }
      }
      break;

      // The video cases have no braces, so their locals share the switch's scope with the branches
      // that follow.
      case VDO_MESSAGE_ME:
        VideoMeHolder vdoHolder;
        if (view == null || !(view.getTag() instanceof VideoMeHolder)) {
          view = LayoutInflater.from(getContext()).inflate(R.layout.message_video_me, parent, false);
          vdoHolder = new VideoMeHolder();
          vdoHolder.imageVdoPreview = (SimpleDraweeView) view.findViewById(R.id.image);
          vdoHolder.time = (TextView) view.findViewById(R.id.time);
          vdoHolder.status = (ImageView) view.findViewById(R.id.status);
          vdoHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
          vdoHolder.progressBarStatus = (ProgressBar) view.findViewById(R.id.progressBarStatus);
          vdoHolder.imageContainer = (FrameLayout) view.findViewById(R.id.imageContainer);
          vdoHolder.options = (MessageRelativeLayout) view.findViewById(R.id.options);
          vdoHolder.iconImageVideo = (ImageView) view.findViewById(R.id.img_ic_video);
          view.setTag(vdoHolder);
        } else {
          vdoHolder = (VideoMeHolder) view.getTag();
        }
        // The play icon is made visible each time the row is bound.
        vdoHolder.iconImageVideo.setVisibility(View.VISIBLE);
        MessageDB msgDBVdo = getItem(position);
        // As with own images, a stored ratio of 0 becomes a square before clamping.
        double ratioVdo = 1;
        if (msgDBVdo.getRatio() != 0) {
          ratioVdo = msgDBVdo.getRatio();
        }

        WidthHeight widthHeightVdo = clampRatio(ratioVdo);

        FrameLayout.LayoutParams paramsVdo =
          (FrameLayout.LayoutParams) vdoHolder.imageVdoPreview.getLayoutParams();
        paramsVdo.height = widthHeightVdo.height;
        paramsVdo.width = widthHeightVdo.width;
        // The preview is requested at the clamped pixel size. The uri field is written here and
        // read by the builder within this same call.
        uri = FrescoUtils.appendResizeUrl(
          msgDBVdo.getData(), widthHeightVdo.width, widthHeightVdo.height);
        // The options background is cleared when a request starts and set to the gradient drawable
        // once the final image arrives, so the overlay shows only over a loaded preview.
        ControllerListener<ImageInfo> controllerListenerVdo = new BaseControllerListener<ImageInfo>() {
          @Override
          public void onSubmit(String id, Object callerContext) {
            super.onSubmit(id, callerContext);
            vdoHolder.options.setBackgroundResource(0);
          }

          @Override
          public void onFinalImageSet(String id, ImageInfo imageInfo,
                                      Animatable anim) {
            super.onFinalImageSet(id, imageInfo, anim);
            vdoHolder.options.setBackgroundResource(R.drawable.gradient_picture);
          }
        };

        // Passing the view's current controller lets Fresco reuse it when the row is rebound,
        // instead of building a new one each time.
        PipelineDraweeControllerBuilder draweeControllerBuilderVdo =
          (PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
                                                  .setOldController(
                                                    vdoHolder.imageVdoPreview.getController());
        draweeControllerBuilderVdo.setControllerListener(controllerListenerVdo)
                                  .setAutoPlayAnimations(true).setUri(uri);

        DraweeController controllerVdo = draweeControllerBuilderVdo.build();
        vdoHolder.imageVdoPreview.setController(controllerVdo);

        vdoHolder.time.setText(DateFormatter.formatDay(msgDBVdo.getCreated()));
        //Selector and States
        if (msgDBVdo.getSyncState() == 0) {
          // The own-video row follows the own-image rule: full opacity while pending, dimmed only
          // in state 3.
          vdoHolder.status.setVisibility(View.VISIBLE);
          vdoHolder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(1);
        } else if (msgDBVdo.getSyncState() == 2
                   || msgDBVdo.getSyncState() == 1) {
          vdoHolder.status.setVisibility(View.INVISIBLE);
          vdoHolder.progressBarStatus.setVisibility(View.VISIBLE);
          view.setAlpha(1);
        } else if (msgDBVdo.getSyncState() == 3) {
          vdoHolder.status.setVisibility(View.INVISIBLE);
          vdoHolder.progressBarStatus.setVisibility(View.INVISIBLE);
          view.setAlpha(PENDING_STATE_ALPHA);
        }
        ((View) vdoHolder.imageContainer.getParent()).setPadding(
          0, messageStackPositions[position]
          == MESSAGE_TOP_STACK ? getContext().getResources()
                                             .getDimensionPixelOffset(R.dimen.padding_normal) : 0,
          0, 0);

        // Edit requests again pass position + 1 to the delegate.
        vdoHolder.options.setCallback(new Runnable() {
          @Override
          public void run() {
            if (null != delegate) {
              delegate.onMessageEdit(position + 1);
            }
          }
        });
        break;

      case VDO_MESSAGE_NOT_ME:
        VideoSomeoneHolder videoSomeoneHolder;
        if (view == null || !(view.getTag() instanceof VideoSomeoneHolder)) {
          view = LayoutInflater.from(getContext())
                               .inflate(R.layout.message_video_someone, parent, false);
          videoSomeoneHolder = new VideoSomeoneHolder();
          videoSomeoneHolder.image = (SimpleDraweeView) view.findViewById(R.id.image);
          videoSomeoneHolder.time = (TextView) view.findViewById(R.id.time);
          videoSomeoneHolder.name = (TextView) view.findViewById(R.id.name);
          videoSomeoneHolder.avatar = (CommendBorderView) view.findViewById(R.id.avatar);
          videoSomeoneHolder.avatar.setOnClickListener(this);
          videoSomeoneHolder.imageContainer = view.findViewById(R.id.imageContainer);
          videoSomeoneHolder.gradient = (FrameLayout) view.findViewById(R.id.gradient);
          videoSomeoneHolder.iconImageVideo = (ImageView) view.findViewById(R.id.img_ic_video);
          view.setTag(videoSomeoneHolder);
        } else {
          videoSomeoneHolder = (VideoSomeoneHolder) view.getTag();
        }

        // The play icon is shown on every bind, as in the own-video row.
        videoSomeoneHolder.iconImageVideo.setVisibility(View.VISIBLE);
        MessageDB msgDBVideo = getItem(position);

        Message message = new Message(realm, msgDBVideo);
        User user = message.getUser();

        // The ratio goes to clampRatio without the zero check the own rows make. clampRatio treats
        // 0 and negatives as square anyway.
        WidthHeight widthHeightVideo = clampRatio(msgDBVideo.getRatio());

        FrameLayout.LayoutParams videoParams =
          (FrameLayout.LayoutParams) videoSomeoneHolder.image.getLayoutParams();
        videoParams.height = widthHeightVideo.height;
        videoParams.width = widthHeightVideo.width;

        // The gradient width follows the clamped video preview width.
        videoSomeoneHolder.gradient.getLayoutParams().width = widthHeightVideo.width;
        uri = FrescoUtils.appendResizeUrl(
          msgDBVideo.getData(), widthHeightVideo.width, widthHeightVideo.height);
        // This listener clears and restores the gradient frame's background, not an options
        // layout. The overlay appears only once the preview has loaded.
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
          @Override
          public void onSubmit(String id, Object callerContext) {
            super.onSubmit(id, callerContext);
            videoSomeoneHolder.gradient.setBackgroundResource(0);
          }

          @Override
          public void onFinalImageSet(String id, ImageInfo imageInfo,
                                      Animatable anim) {
            super.onFinalImageSet(id, imageInfo, anim);
            videoSomeoneHolder.gradient.setBackgroundResource(R.drawable.gradient_picture);
          }
        };

        // Unlike the own-video row, this controller does not turn on automatic playback of
        // animated images.
        DraweeController controller = ((PipelineDraweeControllerBuilder) Fresco
          .newDraweeControllerBuilder()
          .setOldController(videoSomeoneHolder.image.getController()))
          .setControllerListener(controllerListener)
          .setUri(uri)
          .build();

        videoSomeoneHolder.image.setController(controller);
        videoSomeoneHolder.time.setText(DateFormatter.formatDay(msgDBVideo.getCreated()));

        FrameLayout.LayoutParams imageContainerParamsVideo =
          (FrameLayout.LayoutParams) videoSomeoneHolder.imageContainer.getLayoutParams();
        // The same 66 dp side insets and 24 dp or 4 dp top margin as other users' image rows.
        int marginVideo = Utilities.dp(66, getContext());
        imageContainerParamsVideo.setMargins(marginVideo,
                                             messageStackPositions[position] == MESSAGE_TOP_STACK
                                               ? Utilities.dp(24, getContext())
                                               : Utilities.dp(4, getContext()), marginVideo,
                                             Utilities.dp(4, getContext()));

        if (messageStackPositions[position] == MESSAGE_TOP_STACK) {
          videoSomeoneHolder.name.setText(TextUtils.isEmpty(user.db.getPosition()) ?
                                            user.shortName() :
                                            user.shortName()
                                              + ", "
                                              + user.db.getPosition());

          videoSomeoneHolder.name.setVisibility(View.VISIBLE);
          // The avatar uses the plain image URL, as in other users' image rows.
          videoSomeoneHolder.avatar.setImageURI(Uri.parse(ImageUtil.getImageUrlFromId(user.db.getAvatar())));
          videoSomeoneHolder.avatar.setVisibility(View.VISIBLE);
          ((View) videoSomeoneHolder.avatar.getParent()).setPadding(
            0, getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal), 0, 0);
        } else {
          videoSomeoneHolder.name.setVisibility(View.GONE);
          videoSomeoneHolder.avatar.setVisibility(View.GONE);

          ((View) videoSomeoneHolder.avatar.getParent()).setPadding(0, 0, 0, 0);
        }

        // The tag and border follow the same rules as in the other rows for other users.
        videoSomeoneHolder.avatar.setTag(msgDBVideo.getUid());
        videoSomeoneHolder.avatar.setDrawBorder(user.db.getLevel() > 0);

        break;

      default:
        // An unmatched view type is logged through Timber with the position, message type and view
        // type. The method then returns convertView unchanged, which may be null.
        StringBuilder callStack = new StringBuilder("Unknown message type");
        MessageDB msg = getItem(position);
        callStack.append("\nPosition: ").append(position);
        callStack.append("\nMsg type: ").append(msg.getType());
        callStack.append("\nView type: ").append(getItemViewType(position));
        Timber.e(new RuntimeException(callStack.toString()), "");
        break;
    }

    return view;
  }

  /**
   * Any type not matched here, stickers included, gets the sticker label.
   */
  private String getTypeAsText(int type) {
    if (type == Message.MESSAGE_TYPE_TEXT) {
      return getContext().getString(R.string.message);
    } else if (type == Message.MESSAGE_TYPE_IMAGE) {
      return getContext().getString(R.string.image);
    } else if (type == Message.MESSAGE_TYPE_ACK) {
      return getContext().getString(R.string.ack);
    }else if (type == Message.MESSAGE_TYPE_VIDEO) {
      return getContext().getString(R.string.video);
    }
    return getContext().getString(R.string.sticker);
  }

  /**
   * Loads a thread image into iv. When a local URI exists, the local file is shown with a light
   * grey placeholder, and the remote copy is also fetched into a throwaway target if an image id
   * is present. Without a local URI, only the remote image is loaded.
   */
  private void loadImage(final ImageView iv, final Uri localUri,
                         String imageId) {
    if (localUri != null) {
      Glide.with(getContext()).load(localUri)
               .placeholder(R.color.VeryLightGray)
               .into(iv);

      if (!TextUtils.isEmpty(imageId)) {
        final String url = ImageUtil.getImageUrlFromId(imageId);
        // When the remote copy finishes loading, the URL is logged and LocalMediaStore.put is
        // called with the local URI and null.
        SimpleTarget target = new SimpleTarget() {
          @Override
          public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
            Timber.i("Prefetched: %s", url);
            LocalMediaStore.getInstance().put(localUri, null);
          }
        };

        GlideUtil.load(getContext(), url)
          .into(target);
      }
    } else {
      // Without a local copy, the remote image is loaded with the gradient drawable as
      // placeholder.
      GlideUtil.load(getContext(),ImageUtil.getImageUrlFromId(imageId))
               .placeholder(R.drawable.gradient_picture).into(iv);
    }
  }

  /**
   * getView registers this listener only on avatar, sender-avatar and receiver-avatar views. Each
   * tap reports the view's tag, a user id, to the delegate and then sends one analytics event for
   * that kind of avatar.
   */
  @Override
  public void onClick(View v) {
    final int i = v.getId();
    if (i == R.id.avatar || i == R.id.senderAvatar || i == R.id.receiverAvatar) {
      if (null != delegate) {
        delegate.onAvatarClick((String) v.getTag());
      }
    switch (i) {
      case R.id.avatar:
        // For thread avatars the stored user is looked up by the tag. The event carries the user's
        // level only when a record is found.
        UserDB userDB = User.findById(realm, (String) v.getTag());
        JSONObject props = new JSONObject();
        if (userDB != null) {
          try {
            // A JSONException from put is printed, and the event is still sent without the level.
            props.put("level", userDB.getLevel());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        Analytics.getInstance().sendEvent(getContext().getString(R.string.thread_message_sender_selected), props);
        break;
      case R.id.senderAvatar:
        Analytics.getInstance().sendEvent(getContext().getString(R.string.commendation_message_sender_selected));
        break;
      case R.id.receiverAvatar:
        Analytics.getInstance().sendEvent(getContext().getString(R.string.commendation_message_receiver_selected));
        break;
    }
   }
  }

  /**
   * Turns an aspect ratio (width over height) into a pixel size whose area matches a square of the
   * default dimension. The ratio is held between 0.7 and 2.75, and neither side may exceed the
   * maximum dimension.
   */
  private WidthHeight clampRatio(double ratio) {
    // Zero or negative ratios, such as a missing stored value, become square before the range
    // clamp.
    if (ratio <= 0) {
      ratio = 1.0;
    }

    // Example of the clamp: a ratio of 0.5 becomes 0.7, and a ratio of 4 becomes 2.75.
    if (ratio < 0.7) {
      ratio = 0.7;
    } else if (ratio > 2.75) {
      ratio = 2.75;
    }

    final double defaultDimen =
      getContext().getResources().getDimensionPixelOffset(R.dimen.image_in_thread_default_dimen);
    final double maxImageDimen =
      getContext().getResources().getDimensionPixelOffset(R.dimen.image_in_thread_max_dimen);

    // Height and width are chosen so their product equals the default square's area and their
    // quotient equals the ratio. With a 200 px default and ratio 2, height is about 141 and width
    // about 283.
    double defaultArea = defaultDimen * defaultDimen;
    double height = Math.sqrt(defaultArea / ratio);
    double width = height * ratio;
    double scale = 1;
    // If one side exceeds the maximum, both sides are scaled by the same factor, which keeps the
    // ratio. With a 200 px default, a 300 px maximum and ratio 2.75, 331.7 by 120.6 becomes 300 by
    // 109.
    if (width > maxImageDimen) {
      scale = maxImageDimen / width;
      width = maxImageDimen;
      height = height * scale;
    } else if (height > maxImageDimen) {
      scale = maxImageDimen / height;
      width = width * scale;
      height = maxImageDimen;
    }
    // Sizes are floored to whole pixels, so the final area can be slightly below the default
    // square's.
    width = Math.floor(width);
    height = Math.floor(height);
    return new WidthHeight((int) width, (int) height);
  }

  /**
   * Returns the day-of-month difference when both calendars are in the same year and month, and -1
   * otherwise. The caller only tests the result against zero.
   */
  private int compareDates(Calendar smallerCal, Calendar biggerCal) {
    // Example: calendars on the 5th and the 3rd of the same month give 2. The same day number in
    // different months gives -1.
    return (smallerCal.get(Calendar.YEAR) == biggerCal.get(Calendar.YEAR)
            && smallerCal.get(Calendar.MONTH) == biggerCal.get(Calendar.MONTH))
      ? (smallerCal.get(Calendar.DATE) - biggerCal.get(Calendar.DATE))
      : -1;
  }

  /**
   * The header cell is inflated once and then reused. Its text is the date for the row's header
   * id, which is local midnight of that row's creation time.
   */
  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    HeaderRowHolder holder;
    View view = convertView;

    if (view == null) {
      view = LayoutInflater.from(getContext())
                           .inflate(R.layout.header_messages_time_block, parent, false);

      holder = new HeaderRowHolder();

      holder.time = (TextView) view.findViewById(R.id.time);

      view.setTag(holder);
    } else {
      holder = (HeaderRowHolder) view.getTag();
    }

    // formatDateChat receives the midnight millis from getHeaderId, so every row from one day
    // produces the same header text.
    holder.time.setText(DateFormatter.formatDateChat(getHeaderId(position)));

    return view;
  }

  @Override
  public long getHeaderId(int position) {
    // An empty collection gives id 0 for every position. A position past the end uses the last
    // message, so the lookup stays inside the collection.
    if (collection.messageCount() == 0) {
      return 0;
    } else {
      if (position >= collection.messageCount()) {
        calendar.setTimeInMillis(getItem(collection.messageCount() - 1).getCreated());
      } else {
        calendar.setTimeInMillis(getItem(position).getCreated());
      }

      // Rows created on the same local day share one id and therefore one sticky header. Messages
      // at 09:15 and 18:40 on one day both map to that day's 00:00.
      return getDayMillis(calendar);
    }
  }

  /**
   * Changes the calendar passed in, here the shared field, by clearing the time of day in that
   * calendar's own time zone.
   */
  private long getDayMillis(Calendar calendar) {
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTimeInMillis();
  }

  /**
   * The delegate also receives resend and edit requests, not only avatar taps. Until it is set,
   * all three actions do nothing.
   */
  public void setAvatarClickListener(ThreadOptionsListener delegate) {

    this.delegate = delegate;
  }

  /**
   * Scratch value for the video rows, written and used within one getView call.
   */
  private Uri uri;

  /**
   * Opens the read-more screen for a single message id. getView creates one instance each for the
   * truncated text and its read-more bar.
   */
  public class ClickListener implements View.OnClickListener {

    String msgId;

    public ClickListener(String msgId) {
      this.msgId = msgId;
    }

    /**
     * Returns this same instance, so construction and registration fit in one expression.
     */
    public ClickListener getListener() {
      return this;
    }

    /**
     * Starts the activity with the view's own context's owner, the adapter context, so that
     * context must be able to start activities.
     */
    @Override
    public void onClick(View v) {
      ReadMoreIntent intent = new ReadMoreIntent(getContext()).addMessageId(msgId);
      getContext().startActivity(intent);
    }
  }

  /**
   * Cached day label for a sticky header cell, stored in the header view's tag.
   */
  private class HeaderRowHolder {
    TextView time;
  }

  /**
   * Cached child views for the user's own text row, kept in the row's tag so rebinding skips
   * findViewById.
   */
  private class TextMeHolder {
    TextView text;
    TextView time;
    ImageView status;
    ImageView failedIcon;
    ProgressBar progressBarStatus;
    MessageRelativeLayout bubble;
    LinearLayout readMore;
  }

  /**
   * Cached views for another user's text row. The bubble is a plain RelativeLayout, because only
   * the user's own rows take edit callbacks.
   */
  private class TextSomeoneHolder {
    TextView text;
    TextView time;

    // Name is shown if it's the first message of the group for that user.
    TextView name;
    CommendBorderView avatar;
    RelativeLayout bubble;
    LinearLayout readMore;
  }

  /**
   * Cached views for the user's own image row. options is the layout whose callback starts an
   * edit.
   */
  private class ImageMeHolder {

    ImageView image;
    TextView time;
    ImageView status;
    ProgressBar progressBar;
    ProgressBar progressBarStatus;
    FrameLayout imageContainer;
    MessageRelativeLayout options;
  }

  /**
   * Cached views for the user's own video row. The preview is a Fresco drawee, so its controller
   * can be reused on rebind.
   */
  private class VideoMeHolder{
    SimpleDraweeView imageVdoPreview;
    TextView time;
    ImageView status;
    ProgressBar progressBar;
    ProgressBar progressBarStatus;
    FrameLayout imageContainer;
    MessageRelativeLayout options;
    ImageView iconImageVideo;
  }

  /**
   * Cached views for another user's video row. gradient is the frame whose background is swapped
   * as the preview loads.
   */
  private class VideoSomeoneHolder {
    SimpleDraweeView image;

    TextView time;

    // Name is shown if it's the first message of the group for that user.
    TextView name;
    FrameLayout gradient;
    CommendBorderView avatar;
    View imageContainer;
    ImageView iconImageVideo;
  }

  /**
   * Cached views for another user's image row. gradient is sized to the clamped image width.
   */
  private class ImageSomeoneHolder {
    ImageView image;

    TextView time;

    // Name is shown if it's the first message of the group for that user.
    TextView name;
    FrameLayout gradient;
    CommendBorderView avatar;
    View imageContainer;
  }

  /**
   * Cached views for the user's own acknowledgement row, including the failed icon used for
   * resend.
   */
  private class AckMeHolder {
    ImageView ack;
    ProgressBar progressBarStatus;
    TextView time;
    MessageRelativeLayout container;
    ImageView failedIcon;
  }

  /**
   * Cached views for another user's acknowledgement row, which has no sync indicators.
   */
  private class AckSomeoneHolder {

    // Name is shown if it's the first message of the group for that user.
    TextView name;
    CommendBorderView avatar;
    TextView time;
    ImageView ack;
  }

  /**
   * Cached views for the user's own sticker row. container receives the right offset and the edit
   * callback.
   */
  private class StickerMeHolder {

    SimpleDraweeView sticker;
    ProgressBar progressBar;
    ImageView status;
    ProgressBar progressBarStatus;
    TextView time;
    ImageView failedIcon;
    MessageRelativeLayout container;
  }

  /**
   * Cached views for another user's sticker row.
   */
  private class StickerSomeoneHolder {

    SimpleDraweeView sticker;
    ProgressBar progressBar;
    TextView time;

    // Name is shown if it's the first message of the group for that user.
    TextView name;
    CommendBorderView avatar;
  }

  /**
   * Cached views for a deleted message row, shared by every sender and message type.
   */
  private class DeletedMessageHolder {
    TextView deletedText;
    CommendBorderView avatar;
    TextView name;
  }

  /**
   * Cached views for a commendation row, covering both participants' avatars and names and the
   * type sticker.
   */
  private class CommendationHolder {

    View root;
    View stickerAvatarContainer;
    CommendBorderView senderAvatar;
    TextView senderName;
    CommendBorderView receiverAvatar;
    TextView receiverName;
    ImageView sticker;
    ProgressBar progressBar;
    TextView time;
    TextView readCommendation;
  }

  /**
   * Pixel size returned by clampRatio and applied to image and video layout params.
   */
  private static final class WidthHeight {

    int width;
    int height;

    public WidthHeight(int width, int height) {

      this.width = width;
      this.height = height;
    }
  }

  /**
   * Callbacks from rows to whatever hosts the thread list. Each one is called only when a delegate
   * has been set.
   */
  public interface ThreadOptionsListener {

    /**
     * Receives the tapped avatar's tag: the message uid for message avatars, or the user's _id for
     * commendation avatars.
     */
    void onAvatarClick(String uid);

    /**
     * Receives the message id stored on a failed icon's tag.
     */
    void onMessageResend(String id);

    /**
     * Receives the bound row's adapter position plus one.
     */
    void onMessageEdit(int clickedMessagePosition);
  }
}
