/*
 * Runs a four-page onboarding pager. A ViewPager is wired to an inner adapter that builds one
 * TutorialFragment per page, passing title, subtitle and drawable ids in the fragment's arguments,
 * and a dot strip follows the current page. A single next button moves forward one page at a time.
 * On the last page its label switches to the get-started text, and tapping it closes the activity
 * and records in shared preferences that the tutorial was shown. The page-change listener is
 * registered on the dot strip rather than on the pager, so label updates depend on the strip
 * passing page selections on.
 */
package com.syvavia.Login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.Collections.GroupCollection;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Views.DotProgressStrip;

public class TutorialActivity extends BaseActivity {
    private static final String TAG = "TUTORIAL_ACTIVITY";
    /**
     * Preference key set to true once the user taps through the last page; it is written to the
     * shared preferences file named by Eko.EKO_SHARED_PREFERENCES.
     */
    public static final String SHARED_PREF_ALREADY_SHOWED_TUTORIAL = "com.syvavia.eko.show_tutorial";

    private TutorialPageAdapter pageAdapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Runs before super.onCreate and before any view of this activity exists.
        GroupCollection.getAllHomeGroups();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        pageAdapter = new TutorialPageAdapter(getFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pageAdapter);

        DotProgressStrip dotProgressStrip = (DotProgressStrip) findViewById(R.id.dotProgressStrip);
        dotProgressStrip.setViewPager(pager);
        dotProgressStrip.setBackgroundColor(CustomNetworkValues.PrimaryColor());

        // Starts on the first page explicitly, which also matches the initial next label.
        pager.setCurrentItem(0);

        // Declared final so the anonymous page-change listener below can change its text.
        final TextView nextButton = (TextView) findViewById(R.id.nextButton);
        nextButton.setTextColor(CustomNetworkValues.PrimaryColor());
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancePager();
            }
        });

        dotProgressStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With COUNT 4 the last index is 3: selecting page 3 shows the get-started text
                // and any of pages 0 to 2 shows next, so swiping back from the end restores the
                // label.
                if (position == pageAdapter.getCount() - 1) {
                    nextButton.setText(R.string.get_started);
                } else {
                    nextButton.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void advancePager() {
        // Uses the same last-page test as the label logic: on page 3 a tap ends the tutorial, and
        // on pages 0 to 2 it moves to the current page plus one, e.g. from 1 to 2.
        if (pager.getCurrentItem() == pageAdapter.getCount() - 1) {
            // Done - finish, then set pref for having shown the tutorial.
            finish();
            // commit writes synchronously, so the flag is stored before this method returns;
            // finish only schedules the close, so the write still runs after it.
            getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, MODE_PRIVATE).edit().putBoolean(SHARED_PREF_ALREADY_SHOWED_TUTORIAL, true).commit();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    /**
     * Adapter for the fixed four pages; the position constants double as switch cases in
     * createFragment and must stay within 0 to COUNT - 1.
     */
    private class TutorialPageAdapter extends FragmentPagerAdapter {

        /**
         * Kept so getItem can look up fragments the manager already holds, such as ones restored
         * after a configuration change.
         */
        FragmentManager fragmentManager;

        /**
         * Page count read by getCount, which in turn drives the pager and both last-page checks in
         * the activity.
         */
        private static final int COUNT = 4;
        private static final int EDIT_MESSAGES = 0;
        private static final int FIND_COWORKERS = 1;
        private static final int BUILD_TEAMS = 2;
        private static final int SEARCH_MESSAGES = 3;

        public TutorialPageAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Reuse a fragment already attached under the pager's tag before creating a new one
            String name = makeFragmentName(R.id.pager, position);
            // The tag has the same form FragmentPagerAdapter gives its own fragments, so a
            // restored fragment for this position is returned instead of a duplicate being built.
            Fragment f = fragmentManager.findFragmentByTag(name);
            if (f == null) {
                f = createFragment(position);
            }
            return f;
        }

        /**
         * Each page gets a fresh Bundle of resource ids that TutorialFragment reads back under the
         * same keys; page 0 passes three image layers and the others pass two, leaving the third
         * key absent so the fragment skips its third image.
         */
        public Fragment createFragment(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            switch (position) {
                case EDIT_MESSAGES:
                    fragment = new TutorialFragment();
                    args.putInt(TutorialFragment.INTENT_EXTRA_TITLE_RES_ID, R.string.edit_and_delete_messages);
                    args.putInt(TutorialFragment.INTENT_EXTRA_SUBTITLE_RES_ID, R.string.no_more_autocorrect);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_0_RES_ID, R.drawable.onboarding1_layer0);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_1_RES_ID, R.drawable.onboarding1_layer1);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_2_RES_ID, R.drawable.onboarding1_layer2);
                    fragment.setArguments(args);
                    break;
                case FIND_COWORKERS:
                    fragment = new TutorialFragment();
                    args.putInt(TutorialFragment.INTENT_EXTRA_TITLE_RES_ID, R.string.find_coworkers);
                    args.putInt(TutorialFragment.INTENT_EXTRA_SUBTITLE_RES_ID, R.string.no_phone_numbers);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_0_RES_ID, R.drawable.onboarding2_layer0);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_1_RES_ID, R.drawable.onboarding2_layer1);
                    fragment.setArguments(args);
                    break;
                case BUILD_TEAMS:
                    fragment = new TutorialFragment();
                    args.putInt(TutorialFragment.INTENT_EXTRA_TITLE_RES_ID, R.string.build_teams);
                    args.putInt(TutorialFragment.INTENT_EXTRA_SUBTITLE_RES_ID, R.string.no_matter_how);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_0_RES_ID, R.drawable.onboarding3_layer0);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_1_RES_ID, R.drawable.onboarding3_layer1);
                    fragment.setArguments(args);
                    break;
                case SEARCH_MESSAGES:
                    fragment = new TutorialFragment();
                    args.putInt(TutorialFragment.INTENT_EXTRA_TITLE_RES_ID, R.string.search_messages);
                    args.putInt(TutorialFragment.INTENT_EXTRA_SUBTITLE_RES_ID, R.string.find_what);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_0_RES_ID, R.drawable.onboarding4_layer0);
                    args.putInt(TutorialFragment.INTENT_EXTRA_LAYER_1_RES_ID, R.drawable.onboarding4_layer1);
                    fragment.setArguments(args);
                    break;
                default:
                    // Positions outside 0 to 3 give null; getCount keeps the pager from asking for
                    // them.
                    fragment = null;
                    break;
            }
            return fragment;
        }

        /* Support function to guess the name of the fragment given the enclosing container and position */
        private String makeFragmentName(int viewId, int index) {
            // Example: with the pager's id and position 2 this yields android:switcher:<id>:2.
            return "android:switcher:" + viewId + ":" + index;
        }

        @Override
        public int getCount() {
            return COUNT;
        }
    }
}
