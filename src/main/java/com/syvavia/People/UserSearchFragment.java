/*
 * A list fragment that searches users as text is typed and hands each pick to a delegate. The host
 * should call setRealm before onActivityCreated builds the search helper, and setDelegate before
 * onViewCreated passes the delegate to the adapter. Text of two or more characters runs a search
 * whose results replace the adapter's users, while shorter text empties the list. Choosing a row
 * or an icon notifies the delegate and clears the field, and the background turns white while
 * there is text and transparent when the field is empty.
 */
package com.syvavia.People;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavia.Collections.UserSearchResults;
import com.syvavia.Models.UserDB;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.Utilities;

import io.realm.Realm;

import java.util.List;

public class UserSearchFragment extends ListFragment implements GroupUserSearchViewAdapter.IconClickListener {
    public static final String FRAGMENT_TAG = "com.syvavia.eko.NETWORK_USER_SEARCH_FRAGMENT";

    private static final String TAG = UserSearchFragment.class.getSimpleName();

    protected GroupUserSearchViewAdapter adapter;
    protected EditText searchBar;
    private ImageView clearSearch;
    private ImageView searchBackground;

    /**
     * The host implements this. Row taps and unactionable icon taps call selectSearchUser,
     * actionable icon taps call selectSearchUserOpt, and the adapter queries optForSearchUser. The
     * cancel label and taps on the background call cancelSearch.
     */
    public interface OnSearchUserSelectListener {
        public void selectSearchUser(UserDB user);
        public int optForSearchUser(UserDB user);
        public void selectSearchUserOpt(UserDB user);
        public void cancelSearch();
    }
    protected OnSearchUserSelectListener selectUserDelegate;

    private Realm realm;
    private UserSearchResults userSearchResults;

    /**
     * It must be set before onCreateView to focus the field, and onResume then also opens the
     * keyboard.
     */
    private boolean requestFocusOnCreate;

    public void setRealm(Realm realm) { this.realm = realm; }
    public void setDelegate(OnSearchUserSelectListener delegate) {
        this.selectUserDelegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network_user_search, container, false);
        searchBar = (EditText) rootView.findViewById(R.id.searchBar);

        // cancel the search through the delegate
        TextView containerHeaderCancelSearch = (TextView) rootView.findViewById(R.id.cancelSearch);
        containerHeaderCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectUserDelegate != null) {
                    selectUserDelegate.cancelSearch();
                }
            }
        });

        searchBackground = (ImageView) rootView.findViewById(R.id.searchBackground);
        // Tapping the background cancels the search, just as the cancel label does.
        searchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectUserDelegate != null) {
                    selectUserDelegate.cancelSearch();
                }
            }
        });

        clearSearch = (ImageView) rootView.findViewById(R.id.clearSearch);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });

        if (requestFocusOnCreate) {
            searchBar.requestFocus();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh adapter is built with each view. The delegate is read at this point, so a later
        // setDelegate does not reach the adapter.
        adapter = new GroupUserSearchViewAdapter(getActivity());
        this.setListAdapter(adapter);

        addSearchBarListener();
        adapter.setIconClickListener( this);
        adapter.setOptProvider(selectUserDelegate);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userSearchResults = new UserSearchResults(realm);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requestFocusOnCreate) {
            Utilities.showKeyboard(searchBar);
        }
        // Restores the shading that matches the current text, for example after returning with
        // text still in the field.
        setBackgroundTransparent(searchBar.getText().length() == 0);
    }

    private void setBackgroundTransparent(boolean value) {
        if (value) {
            searchBackground.setImageResource(R.color.Transparent_OVERNINETHOUSAND);
        } else {
            searchBackground.setImageResource(R.color.White);
        }
    }

    private void addSearchBarListener() {
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every edit, including clearing, goes through searchForUsers.
                searchForUsers(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text.
                clearSearch.setVisibility(editable.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                if (editable.length() == 0) {
                    setBackgroundTransparent(true);
                    // Resetting the flag lets the next typed character turn the background white
                    // again.
                    alreadyChangedBackground = false;
                    if (getView() != null) {
                        TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
                        if (emptyView != null) {
                            emptyView.setVisibility(View.GONE);
                        }
                    }

                } else if (!alreadyChangedBackground) {
                    alreadyChangedBackground = true;
                    setBackgroundTransparent(false);
                }
            }
        });
    }

    private boolean alreadyChangedBackground;

    private void clearSearch() {
        searchBar.getText().clear();
        if (getView() != null) {
            TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items are assumed to be UserDB. The delegate must be set, since it is called without a
        // null check.
        UserDB userDB = (UserDB) l.getItemAtPosition(position);
        selectUserDelegate.selectSearchUser(userDB);
        adapter.notifyDataSetChanged();
        // Clearing fires the text watcher, which empties the list and makes the background
        // transparent again.
        clearText();
    }

    @Override
    public void onIconClick(UserDB user) {
        //noinspection ConstantConditions
        selectUserDelegate.selectSearchUserOpt(user);
        adapter.notifyDataSetChanged();
        clearText();
    }

    @Override
    public void onUnactionableIconClick(UserDB user) {
        //noinspection ConstantConditions
        selectUserDelegate.selectSearchUser(user);
        adapter.notifyDataSetChanged();
        clearText();
    }

    public void setRequestFocusOnCreate(boolean value) {
        requestFocusOnCreate = value;
    }

    private void searchForUsers(String value) {
        // For example, "a" empties the list at once, while "ab" starts a search.
        if (value.length() <= 1) {
            adapter.setUsers(null);
            adapter.notifyDataSetChanged();
        } else {
            userSearchResults.search(value, new UserSearchResults.UserSearchResultCallback() {
                @Override
                public void onResult(String error, List<UserDB> results) {
                    if (!TextUtils.isEmpty(error)) {
                        Log.e(TAG, "ERROR searching users: " + error);
                    } else {
                        if (getView() != null) {
                            TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);

                            if (emptyView != null) {
                                if (results.size() == 0) {
                                    // The message shows the field's text at the time the callback
                                    // runs, which may differ from the text that was searched.
                                    emptyView.setText(String.format(getString(R.string.no_results), searchBar.getText()));
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                        }
                        adapter.setUsers(results);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void clearText() {
        searchBar.getText().clear();
    }
}
