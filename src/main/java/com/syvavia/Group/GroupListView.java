/*
 * Shows a group's topic threads in a list with a header holding the cover photo and the member and
 * media counts, and a footer showing the load state. User actions are forwarded to a
 * GroupActivityDelegate: thread taps, avatar and image taps relayed from GroupViewAdapter, taps on
 * the header counters, and reaching the list bottom. Scrolling reports the header's scroll offset
 * to an OnScrollChangedCallback. setCoverPhoto displays a resized cover image and separately
 * derives a color from a thumbnail of it, cached per team, which it passes to the delegate.
 * setTeamId must be called first for that color to be reported.
 */
package com.syvavia.Group;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.ThreadDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.FrescoUtils;
import com.syvavia.eko.Utils.PaletteCache;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Utils.WindowSize;
import com.syvavia.eko.Views.ObservableScrollable;
import com.syvavia.eko.Views.OnScrollChangedCallback;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GroupListView extends ListView implements GroupViewAdapter.AvatarClickListener, ObservableScrollable {

    private static final String TAG = GroupListView.class.getSimpleName();
    // One thread for every view's cover photo results, not a new one per load.
    private static final Executor COVER_PHOTO_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Built in onFinishInflate from the footer_group and header_group layouts. The setters below
     * use these views, so they work only after inflation has finished.
     */
    View header;
    View footer;

    SimpleDraweeView coverPhoto;

    View teamMemberContainer;
    TextView teamMemberCount;

    View teamMediaContainer;
    TextView teamMediaCount;

    TextView footerText;
    ProgressBar spinner;

    /**
     * Receives user actions. The click, scroll and adapter listeners check it for null before
     * calling, so it may be set at any time through setDelegate.
     */
    GroupActivityDelegate delegate;

    private OnScrollChangedCallback onScrollChangedListener;
    /**
     * Key for PaletteCache, under which cover colors are looked up and stored. While it is null,
     * no color is reported from a loaded bitmap.
     */
    private String teamId;

    public GroupListView(Context context) {
        super(context);
    }

    public GroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        footer = inflater.inflate(R.layout.footer_group, this, false);
        footerText = (TextView) footer.findViewById(R.id.footerText);
        spinner = (ProgressBar) footer.findViewById(R.id.progressBar);

        header = inflater.inflate(R.layout.header_group, this, false);
        coverPhoto = (SimpleDraweeView) header.findViewById(R.id.coverPhoto);

        teamMemberContainer = header.findViewById(R.id.teamMemberContainer);
        teamMemberContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.didClickTeamMembers();
                }
            }
        });
        teamMemberCount = (TextView) header.findViewById(R.id.teamMemberCount);

        teamMediaContainer = header.findViewById(R.id.teamMediaContainer);
        teamMediaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.didClickTeamMedia();
                }
            }
        });
        teamMediaCount = (TextView) header.findViewById(R.id.teamMediaCount);

        // Both are added as non-selectable, so taps on them do not reach the item click listener.
        // The header containers handle their own taps.
        addFooterView(footer, null, false);
        addHeaderView(header, null, false);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (delegate != null) {
                    // The list wraps its adapter once a header is added, so pos counts the header
                    // and getItem maps it back to the thread. A missing thread or thread id drops
                    // the tap.
                    ThreadDB threadDB = (ThreadDB) parent.getAdapter().getItem(pos);
                    if (threadDB != null) {
                        String threadId = threadDB.get_id();
                        if (threadId != null) {
                            delegate.didClickThread(threadId);
                        }
                    }
                }
            }
        });

        setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a drag, hides the soft
                // keyboard.
                Utilities.hideKeyboard(GroupListView.this);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(onScrollChangedListener!=null){
                    // The offset reported is how far the header has scrolled up. While the header
                    // is the first visible child it is minus its top, so a top of -120 gives 120.
                    // Once another row is first, the header is fully off screen and its height is
                    // reported. With no children the offset is 0.
                    View topChild = absListView.getChildAt(0);
                    if (topChild == null) {
                        onScrollChangedListener.onScroll(0);
                    }else if (topChild != header) {
                        onScrollChangedListener.onScroll(header.getHeight());
                    }else{
                        onScrollChangedListener.onScroll(-topChild.getTop());
                    }
                }
                // totalItemCount includes the header and footer, so 10 threads give 12. With
                // firstVisibleItem 5 and 7 visible, the sum reaches 12 and the delegate is asked
                // for more. This runs on every scroll callback while the last row is visible, so
                // the delegate can be called repeatedly.
                if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (delegate != null) {
                        delegate.didScrollListToBottom();
                    }
                }
            }
        });
    }

    @Override
    public void onAvatarClick(String userId) {
        if (delegate != null) {
            delegate.didClickAvatar(userId);
        }
    }

    @Override
    public void onImageClick(String messageId) {
        if (delegate != null) {
            delegate.didClickImage(messageId);
        }
    }

    /**
     * Resizes the header's cover image and requests a new layout so the list re-measures the
     * header.
     */
    public void setCoverPhotoHeight(int coverPhotoHeight) {
        coverPhoto.getLayoutParams().height = coverPhotoHeight;
        requestLayout();
    }

    public View getHeader() {
        return header;
    }

    public void setCoverPhoto(String picture) {
        // The hierarchy is rebuilt on every call, laying the gradient drawable over the cover
        // image.
        GenericDraweeHierarchyBuilder builder =
                FrescoUtils.hierarchyBuilderForCoverPhoto(getResources())
                        .setOverlay(getResources().getDrawable(R.drawable.gradient_cover_photo));
        coverPhoto.setHierarchy(builder.build());

        // broadcast the network's primary color if there is no cover
        if (TextUtils.isEmpty(picture)) {
            delegate.didLoadCoverPhoto(CustomNetworkValues.PrimaryColor());
        } else {

            // The displayed image is requested at the window width and the cover height. The color
            // below comes from a local thumbnail of the unresized picture URI instead.
            int coverHeight = WindowSize.getCoverPhotoHeight(getContext());
            int coverWidth = WindowSize.getWindowWidth(getContext());

            Uri uri = FrescoUtils.appendResizeUrl(picture, coverWidth, coverHeight);
            coverPhoto.setImageURI(uri);

            final DataSource<CloseableReference<CloseableImage>>
                    dataSource = FrescoUtils.dataSourceForLocalThumbnail(Uri.parse(picture), getContext());

            // Results arrive on the shared single-thread executor, not the main thread. The
            // cached-color branch calls the delegate from that thread.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(final Bitmap bitmap) {
                    // Without a teamId nothing is reported, since the color can neither be looked
                    // up nor cached.
                    if (teamId != null) {
                        int colorFromCache = PaletteCache.getInstance().getRgbForTeamId(teamId);

                        // -1 marks a team with no stored color. Any other value is passed on as
                        // is, without generating a palette.
                        if (colorFromCache != -1) {
                            if (delegate != null) {
                                delegate.didLoadCoverPhoto(colorFromCache);
                            }
                        } else {
                            // A copy, because the image pipeline may recycle bitmap as soon as
                            // this method returns, before the palette is generated.
                            Palette.from(bitmap.copy(Bitmap.Config.ARGB_8888, false)).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    // The palette's chosen color is stored for the team and
                                    // returned, so later loads for the same team take the cached
                                    // branch.
                                    int color = PaletteCache.getInstance().storePaletteColorForTeamId(teamId, palette);
                                    if (delegate != null) {
                                        delegate.didLoadCoverPhoto(color);
                                    }
                                }
                            });
                        }

                    }
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // No cleaning up to do.
                }
            }, COVER_PHOTO_EXECUTOR);
        }
    }

    public void setTeamMemberCount(int memberCount) {
        // The singular string is used only for exactly one. For example, 1 gives "1 " plus member,
        // while 0 or 5 give the plural members.
        String text = memberCount
                + " "
                + ((memberCount != 1) ? getResources().getString(R.string.members) : getResources().getString(R.string.member));
        teamMemberCount.setText(text);
    }

    public void setTeamMemberVisibility(int visibility) {
        teamMemberContainer.setVisibility(visibility);
    }

    public void setTeamMediaCount(int mediaCount) {
        // The label is the count, a space and the media string.
        String text = mediaCount
                + " "
                + ((mediaCount != 1) ? getResources().getString(R.string.media) : getResources().getString(R.string.media));
        teamMediaCount.setText(text);
    }

    public void setFooter(QueryState queryState) {
        // Querying shows only the spinner, and NoMoreOldItems shows only the end-of-topics text.
        // NoItems has no break, so it falls through to NotQuerying and hides both text and
        // spinner.
        switch (queryState) {
            case Querying:
                footerText.setVisibility(GONE);
                spinner.setVisibility(VISIBLE);
                break;
            case NoMoreOldItems:
                footerText.setText(R.string.group_end_of_topics_footer);
                footerText.setVisibility(VISIBLE);
                spinner.setVisibility(GONE);
                break;
            case NoItems:
                spinner.setVisibility(GONE);
            case NotQuerying:
                footerText.setVisibility(GONE);
                spinner.setVisibility(GONE);
                break;
        }
    }

    public void setGroupViewAdapter(GroupViewAdapter adapter) {
        // Registers this view for avatar and image taps before the adapter is attached, so those
        // taps reach the delegate through onAvatarClick and onImageClick.
        adapter.setAvatarClickListener(this);
        setAdapter(adapter);
    }

    public void setDelegate(GroupActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedListener = callback;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public interface GroupActivityDelegate {
        void didClickThread(String id);
        void didClickAvatar(String id);
        void didClickTeamMembers();
        void didClickTeamMedia();
        void didClickImage(String id);
        void didScrollListToBottom();
        void didLoadCoverPhoto(@ColorInt int color);
    }

}
