/*
 * Shows a group's media in a grid fed by GroupMediaController. The controller delivers MessageDB
 * lists, from which the activity pulls each message's data and type into parallel lists for the
 * adapter; reaching the bottom of the grid asks for older media. Query states drive the footer
 * progress bar and the empty text. Tapping a video opens the video viewer, and tapping an image
 * opens the image viewer. The Realm opened in onCreate and the controller are both released in
 * onDestroy.
 */
package com.syvavia.Group.Media;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvavia.App.RealmLogger;
import com.syvavia.EventBus.QueryState;
import com.syvavia.Models.Group;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.MessageDB;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.GridViewWithHeaderAndFooter;
import com.syvavia.eko.intent.ImageViewerIntent;
import com.syvavia.eko.intent.OpenImageViewerIntent;
import com.syvavia.eko.intent.OpenVideoViewerIntent;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Three-column grid of a group's media. The group ID comes from the "com.syvavia.eko.GROUP_ID"
 * intent extra.
 */
public class GroupMediaGalleryActivity extends BaseActivity implements GroupMediaController.MediaResultDelegate {
    private static final String TAG = "IMAGE_GALLERY_ACTIVITY";
    private static final String SCREEN_LABEL = "ImageGallery";

    /**
     * UI component
     */
    Toolbar toolbar;
    TextView emptyView;
    GridViewWithHeaderAndFooter gridView;
    ImageGalleryViewAdapter adapter;
    ProgressBar progressBar;
    GroupMediaController groupMediaController;

    Realm realm;
    /**
     * While true, reaching the end of the grid does not request older media.
     */
    boolean scrollingToLastPosition;
    /**
     * When true, tapping an image opens every loaded item in the viewer; otherwise only the tapped
     * one.
     */
    boolean isSlide = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gridview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        setSupportActionBar(toolbar);

        //UI init
        emptyView = (TextView) findViewById(android.R.id.empty);
        adapter = new ImageGalleryViewAdapter(this);
        gridView = (GridViewWithHeaderAndFooter) findViewById(android.R.id.list);
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_group_media, gridView, false);
        // The footer is not selectable and holds the progress bar shown while older media loads.
        gridView.addFooterView(footer, null, false);
        progressBar = (ProgressBar) footer.findViewById(R.id.progressBar);
        gridView.setAdapter(adapter);

        setScrollListener();
        setOnClickListener();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;

        // Each of the three columns gets a third of the screen width, e.g. 1080 px gives 360, and
        // the adapter uses the same value for square cells.
        gridView.setColumnWidth(width/3);
        adapter.setColWidth(width/3);
        gridView.setNumColumns(3);

        //Controller
        groupMediaController = new GroupMediaController(getIntent().getStringExtra("com.syvavia.eko.GROUP_ID"));
        // setDelegate calls reloadMediaData at once, so the adapter must already be set up.
        groupMediaController.setDelegate(this);
        realm = RealmLogger.getRealmInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        GroupDB groupDB = Group.findById(realm, getIntent().getStringExtra("com.syvavia.eko.GROUP_ID"));
        if (groupDB != null) {
            // The title shows the stored media count, e.g. "Media (12)".
            toolbar.setTitle(getString(R.string.media) + " (" + groupDB.getMediaCount() + ")");

            // This listener only logs; one is added on each resume and removed in onPause.
            groupDB.addChangeListener(new RealmChangeListener() {
                @Override
                public void onChange() {
                    Timber.d("RealmChange");
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        GroupDB groupDB = Group.findById(realm, getIntent().getStringExtra("com.syvavia.eko.GROUP_ID"));

        if (groupDB != null) {
            // Removes every listener on this group object, not only the one added in onResume.
            groupDB.removeChangeListeners();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller unregisters from its collection before the Realm is closed.
        groupMediaController.cleanUp();
        RealmLogger.closeRealm(realm);
    }

    @Override
    public void reloadMediaData(List<MessageDB> data) {
        // An empty list leaves the grid as it was. Messages with empty data are skipped in both
        // lists, which keeps them aligned by index, e.g. 3 messages with an empty middle one give
        // 2 entries.
        if (!data.isEmpty()) {
            ArrayList<String> output = new ArrayList<String>(data.size());
            ArrayList<String> type = new ArrayList<String>(data.size());
            for (MessageDB message : data) {
                if (!TextUtils.isEmpty(message.getData())) {
                    output.add(message.getData());
                    type.add(message.getType());
                }
            }
            setMedia(output, type);
        }
    }
    @Override
    public void setQueryState(QueryState state){
        // NotQuerying and NoMoreOldItems share a branch: both hide the progress bar and the empty
        // text.
        switch (state){
            case Querying:
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;
            case NotQuerying:
            case NoMoreOldItems:
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case NoItems:
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.no_images);
                break;
            case Failed:
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.error_querying_for_images);
                break;
        }
    }

    private void setMedia(ArrayList<String> output, ArrayList<String> type) {
        // Turning off auto-notify stops clear and addAll from each redrawing; one notify follows.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(output);
        adapter.notifyDataSetChanged();
        adapter.setMediaType(type);
    }

    private void setScrollListener() {
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Utilities.hideKeyboard(GroupMediaGalleryActivity.this.getCurrentFocus());
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last item is visible, e.g. first 9 plus
                // 6 visible equals a total of 15.
                if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !scrollingToLastPosition) {
                    groupMediaController.loadMoreOldMedia();
                }
            }
        });
    }

    private void setOnClickListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                ArrayList<String> urls = new ArrayList<String>();
                int size = adapter.getCount();
                int lastPos = 0;
                ArrayList<String> listType = adapter.getMediaType();
                // Whether an item is a video is read from the type list, by the same index as the
                // tapped item.
                if(listType.get(pos).equals("video")){
                    String videoKey = adapter.getItem(pos);
                    if(!TextUtils.isEmpty(videoKey)){
                        OpenVideoViewerIntent intent = new OpenVideoViewerIntent(GroupMediaGalleryActivity.this).setVideoKey(adapter.getItem(pos));
                        startActivity(intent);
                    }
                }else{
                    // The viewer gets the items in reverse order, so index lastPos - pos holds the
                    // tapped item, e.g. size 10 and pos 2 give start index 7.
                    if (isSlide) {
                        for (int i = 0; i < size; i++) {
                            urls.add(adapter.getItem(i));
                        }
                        Collections.reverse(urls);
                        lastPos = size - 1;
                    } else {
                        urls.add(adapter.getItem(pos));
                    }
                    ImageViewerIntent intent = new OpenImageViewerIntent(GroupMediaGalleryActivity.this).add(urls).startAt(lastPos - pos);
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow behaves like the back button.
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
