/*
 * Renders universal search results as list rows, each row either a group match or a thread match.
 * The adapter opens a Realm when it is constructed, uses it to build Message wrappers while rows
 * are drawn, and releases it in cleanUp. getView inflates or reuses a row and caches its views in
 * a holder. It then shows either the group name alone, or the thread name with a preview of the
 * result message and its sender.
 */
package com.syvavia.eko.adapter;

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

import timber.log.Timber;

public class SearchWorkSpaceAdapter extends ArrayAdapter<MessageSearchResults.SearchResult> {

    private static final String TAG = "UNIVERSAL_SEARCH_ADAPTER";

    /**
     * Opened in the constructor and closed only by cleanUp. getView passes it to each Message it
     * builds, so cleanUp belongs after the list stops drawing rows.
     */
    private Realm realm;

    public SearchWorkSpaceAdapter(Context context) {
        super(context, R.layout.search_result_thread);

        realm = RealmLogger.getRealmInstance();
    }

    public void cleanUp() {
        RealmLogger.closeRealm(realm);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultThreadHolder holder;

        // A null convertView means a fresh row: inflate it, look up each view once, set the fonts,
        // and store the holder as the tag. A recycled row reuses that holder, so its fonts are not
        // set again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_result_thread, parent, false);

            holder = new SearchResultThreadHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.title.setTypeface(Font.RobotoMedium(getContext()));
            holder.previousMessageName = convertView.findViewById(R.id.previousMessageName);
            holder.previousMessageName.setTypeface(Font.RobotoMedium(getContext()));
            holder.previousMessage = convertView.findViewById(R.id.previousMessage);
            holder.primaryResult = convertView.findViewById(R.id.primaryResult);
            holder.time = convertView.findViewById(R.id.time);
            holder.time.setTypeface(Font.RobotoLight(getContext()));
            holder.nextMessageName = convertView.findViewById(R.id.nextMessageName);
            holder.nextMessageName.setTypeface(Font.RobotoMedium(getContext()));
            holder.nextMessage = convertView.findViewById(R.id.nextMessage);

            convertView.setTag(holder);
        } else {
            holder = (SearchResultThreadHolder) convertView.getTag();
        }

        MessageSearchResults.SearchResult searchResult = getItem(position);

        // No thread means a group match, so only primaryResult is shown, holding the group name.
        // Rows are recycled across both kinds of result, so each branch sets the visibility of
        // every view itself.
        if (searchResult.thread == null) {

            holder.title.setVisibility(View.GONE);

            holder.previousMessageName.setVisibility(View.GONE);
            holder.previousMessage.setVisibility(View.GONE);

            holder.primaryResult.setText(searchResult.group.getName());
            holder.primaryResult.setVisibility(View.VISIBLE);
            holder.time.setVisibility(View.GONE);

            holder.nextMessageName.setVisibility(View.GONE);
            holder.nextMessage.setVisibility(View.GONE);
        } else {

            // A thread match hides the group-only views and shows the thread name as the title.
            // The time and next-message views stay hidden in both branches.
            holder.primaryResult.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);

            holder.nextMessageName.setVisibility(View.GONE);
            holder.nextMessage.setVisibility(View.GONE);

            holder.title.setText(searchResult.thread.getName());
            holder.title.setVisibility(View.VISIBLE);

            MessageDB previous = searchResult.message;
            Timber.d("searchResult previous %s", previous);

            // Both preview views follow whether the result carries a message. When it does not,
            // they are hidden, and any text left from a recycled row stays out of sight.
            boolean hasPrevious = previous != null;

            holder.previousMessageName.setVisibility(hasPrevious ? View.VISIBLE : View.GONE);
            holder.previousMessage.setVisibility(hasPrevious ? View.VISIBLE : View.GONE);

            if (hasPrevious) {

                // Wraps the stored record with the adapter's Realm to reach its sender and type.
                // The sender's short name plus a colon and a space labels the preview.
                Message messagePrevious = new Message(realm, previous);

                holder.previousMessageName.setText(messagePrevious.getUser().shortName() + ": ");

                // Text is stored encrypted and is decrypted with the message id. Pictures and
                // stickers show fixed strings, an acknowledgement shows an icon, and any other
                // type shows empty text.
                if (messagePrevious.getType() == Message.MESSAGE_TYPE_TEXT) {
                    holder.previousMessage.setText(KMS.get().decrypt(previous.get_id(), previous.getData()));
                } else if (messagePrevious.getType() == Message.MESSAGE_TYPE_ACK) {
                    // The label drops its trailing space because the check text below begins with
                    // one.
                    holder.previousMessageName.setText(messagePrevious.getUser().shortName() + ":");

                    // The text is a space followed by the check icon. The icon font spans index 1
                    // to the end and the default typeface covers the space at index 0, so a
                    // one-character icon gives spans [1,2) and [0,1).
                    SpannableString check = new SpannableString(" " + getContext().getString(R.string.icon_check));
                    check.setSpan(Font.FontAwesomeSpan(getContext()), 1, check.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    check.setSpan(Typeface.DEFAULT, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.previousMessage.setText(check);
                } else if (messagePrevious.getType() == Message.MESSAGE_TYPE_IMAGE) {
                    holder.previousMessage.setText(getContext().getString(R.string.sent_a_picture_no_format));
                } else if (messagePrevious.getType() == Message.MESSAGE_TYPE_STICKER) {
                    holder.previousMessage.setText(getContext().getString(R.string.sent_a_sticker_no_format));
                } else {
                    holder.previousMessage.setText("");
                }
            }
        }

        return convertView;
    }

    /**
     * Views of one row are looked up once at inflation and kept as the row's tag.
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
}
