/*
 * Turns search hits into list rows: each SearchResult becomes one row showing either just a group
 * name or a thread heading with up to three messages (the one before, the match, the one after).
 * Stored message records are wrapped as Message objects using one Realm held by the adapter from
 * construction until cleanUp hands it to RealmLogger.closeRealm. Text messages are decrypted
 * through KMS using the message id and stored data, acknowledgements show a check icon in the icon
 * font, and images and stickers show fixed strings.
 */
package com.syvavia.Home;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.Collections.MessageSearchResults;
import com.syvavia.Models.Message;
import com.syvavia.Models.MessageDB;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Font;

import io.realm.Realm;

public class UniversalSearchViewAdapter extends ArrayAdapter<MessageSearchResults.SearchResult> {
    private static final String TAG = "UNIVERSAL_SEARCH_ADAPTER";

    /**
     * Fetched once when the adapter is built and shared by every getView call to build Message
     * wrappers; it lives until cleanUp.
     */
    private Realm realm = RealmLogger.getRealmInstance();

    /**
     * Caches a row's TextViews so a recycled row skips findViewById; it is stored as the row
     * view's tag.
     */
    private class SearchResultThreadHolder {
        TextView title;
        TextView previousMessageName;
        TextView previousMessage;
        TextView primaryResult;
        TextView time;
        TextView nextMessageName;
        TextView nextMessage;
    }

    public UniversalSearchViewAdapter(Context context) {
        // The layout id given to the superclass matches the one getView inflates itself, so the
        // superclass's own view creation is not relied on.
        super(context, R.layout.search_result_thread);
    }

    /**
     * Call once the list no longer asks for rows, since getView builds every Message with this
     * realm.
     */
    public void cleanUp(){
        RealmLogger.closeRealm(realm);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        SearchResultThreadHolder holder;
        // Only a newly inflated row has its views looked up and fonts set; a recycled row keeps
        // both, so this work runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_thread, parent, false);
            holder = new SearchResultThreadHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setTypeface(Font.RobotoMedium(getContext()));
            holder.previousMessageName = (TextView) convertView.findViewById(R.id.previousMessageName);
            holder.previousMessageName.setTypeface(Font.RobotoMedium(getContext()));
            holder.previousMessage = (TextView) convertView.findViewById(R.id.previousMessage);
            holder.primaryResult =(TextView) convertView.findViewById(R.id.primaryResult);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.time.setTypeface(Font.RobotoLight(getContext()));
            holder.nextMessageName = (TextView) convertView.findViewById(R.id.nextMessageName);
            holder.nextMessageName.setTypeface(Font.RobotoMedium(getContext()));
            holder.nextMessage = (TextView) convertView.findViewById(R.id.nextMessage);
            convertView.setTag(holder);
        } else {
            // A recycled row still carries the previous item's texts and visibilities, which is
            // why every branch below sets visibility and text again.
            holder = (SearchResultThreadHolder) convertView.getTag();
        }
        MessageSearchResults.SearchResult searchResult = getItem(pos);
        // A null thread marks a group-only hit: primaryResult shows the group name and every other
        // view is hidden.
        if (searchResult.thread == null) {
            holder.title.setVisibility(View.GONE);
            holder.previousMessageName.setVisibility(View.GONE);
            holder.previousMessage.setVisibility(View.GONE);
            holder.primaryResult.setText(searchResult.group.getName());
            holder.time.setVisibility(View.GONE);
            holder.nextMessageName.setVisibility(View.GONE);
            holder.nextMessage.setVisibility(View.GONE);
        } else {
            // Undo the hiding a group-only hit may have left on this recycled row; the message
            // views get their visibility just below.
            holder.title.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.VISIBLE);
            // For group "Team" and thread "Launch" this gives "Team", a space, the chevron string,
            // a space, then "Launch".
            holder.title.setText(searchResult.group.getName() + " " + getContext().getString(R.string.double_chevron_right) + " " + searchResult.thread.getName());

            boolean previousMessageExists = (searchResult.messageBefore != null);
            holder.previousMessageName.setVisibility(previousMessageExists ? View.VISIBLE : View.GONE);
            holder.previousMessage.setVisibility(previousMessageExists ? View.VISIBLE : View.GONE);
            if (previousMessageExists) {
                MessageDB previousMessageDB = searchResult.messageBefore;
                Message previousMessage = new Message(realm, previousMessageDB);
                holder.previousMessageName.setText(previousMessage.getUser().shortName() + ": ");

                // Each type chosen sets some text, and an unknown type clears it, so text from a
                // recycled row never stays.
                if (previousMessage.getType() == Message.MESSAGE_TYPE_TEXT) {
                    holder.previousMessage.setText(KMS.get().decrypt(previousMessageDB.get_id(), previousMessageDB.getData()));
                } else if (previousMessage.getType() == Message.MESSAGE_TYPE_ACK) {
                    // The colon loses its trailing space here because the acknowledgement text
                    // below starts with its own space.
                    holder.previousMessageName.setText(previousMessage.getUser().shortName() + ":");
                    SpannableString spannableString = new SpannableString(" " + getContext().getString(R.string.icon_check));
                    spannableString.setSpan(Font.FontAwesomeSpan(getContext()), 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The leading space keeps the default typeface while the icon font covers only
                    // the glyph from index 1 to the end.
                    spannableString.setSpan(Typeface.DEFAULT, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.previousMessage.setText(spannableString);
                } else if (previousMessage.getType() == Message.MESSAGE_TYPE_IMAGE) {
                    holder.previousMessage.setText(getContext().getString(R.string.sent_a_picture_no_format));
                } else if (previousMessage.getType() == Message.MESSAGE_TYPE_STICKER) {
                    holder.previousMessage.setText(getContext().getString(R.string.sent_a_sticker_no_format));
                } else {
                    holder.previousMessage.setText("");
                }
            }

            if (searchResult.message != null) {
                MessageDB primaryMessageDB = searchResult.message;
                Message primaryMessage = new Message(realm, primaryMessageDB);
                boolean isSystemMessage = (primaryMessage.getType() == Message.MESSAGE_TYPE_ACK);
                // Stays empty for any type not matched below, leaving the row as just the name and
                // separator.
                String messageData = "";
                if (primaryMessage.getType() == Message.MESSAGE_TYPE_TEXT) {
                    messageData = KMS.get().decrypt(primaryMessageDB.get_id(), primaryMessageDB.getData());
                } else if (isSystemMessage) {
                    messageData = " " + getContext().getString(R.string.icon_check);
                } else if (primaryMessage.getType() == Message.MESSAGE_TYPE_IMAGE) {
                    messageData = getContext().getString(R.string.sent_a_picture_no_format);
                } else if (primaryMessage.getType() == Message.MESSAGE_TYPE_STICKER) {
                    messageData = getContext().getString(R.string.sent_a_sticker_no_format);
                }

                // For sender "Ann" and text "hi" this builds "Ann: hi"; for an acknowledgement it
                // builds "Ann:" plus " " and the icon, so the text still reads "Ann: " before the
                // icon.
                SpannableString spannableString = new SpannableString(primaryMessage.getUser().shortName() + (isSystemMessage ? ":" : ": ") + messageData);
                // The span ends at name length plus one, exclusive: for "Ann" it covers indices 0
                // to 3, the name and its colon.
                spannableString.setSpan(Font.RobotoMediumSpan(getContext()), 0, primaryMessage.getUser().shortName().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // With "Ann" the icon span starts at index 5, past the colon at 3 and the space at
                // 4.
                if (isSystemMessage) {
                    // The check icon after "name: " is drawn with the icon font
                    spannableString.setSpan(Font.FontAwesomeSpan(getContext()),  primaryMessage.getUser().shortName().length() + 2, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.primaryResult.setText(spannableString);
            } else {
                // Clears any match text a recycled row still shows.
                holder.primaryResult.setText("");
            }

            // Built like the previous message: name and body are shown or hidden together
            // depending on whether a following message exists.
            boolean nextMessageExists = (searchResult.messageAfter != null);
            holder.nextMessageName.setVisibility(nextMessageExists ? View.VISIBLE : View.GONE);
            holder.nextMessage.setVisibility(nextMessageExists ? View.VISIBLE : View.GONE);
            if (nextMessageExists) {
                MessageDB nextMessageDB = searchResult.messageAfter;
                Message nextMessage = new Message(realm, nextMessageDB);
                holder.nextMessageName.setText(nextMessage.getUser().shortName() + ": ");
                // Every type branch below, including the fallback, sets this view's text again, so
                // this value is always replaced.
                holder.nextMessage.setText(nextMessageDB.getData());
                if (nextMessage.getType() == Message.MESSAGE_TYPE_TEXT) {
                    holder.nextMessage.setText(KMS.get().decrypt(nextMessageDB.get_id(), nextMessageDB.getData()));
                } else if (nextMessage.getType() == Message.MESSAGE_TYPE_ACK) {
                    holder.nextMessageName.setText(nextMessage.getUser().shortName() + ":");
                    SpannableString spannableString = new SpannableString(" " + getContext().getString(R.string.icon_check));
                    spannableString.setSpan(Font.FontAwesomeSpan(getContext()), 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(Typeface.DEFAULT, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.nextMessage.setText(spannableString);
                } else if (nextMessage.getType() == Message.MESSAGE_TYPE_IMAGE) {
                    holder.nextMessage.setText(getContext().getString(R.string.sent_a_picture_no_format));
                } else if (nextMessage.getType() == Message.MESSAGE_TYPE_STICKER) {
                    holder.nextMessage.setText(getContext().getString(R.string.sent_a_sticker_no_format));
                } else {
                    holder.nextMessage.setText("");
                }
            }
        }
        // The same view goes back, with its holder kept as tag for the next time the list recycles
        // it.
        return convertView;
    }
}
