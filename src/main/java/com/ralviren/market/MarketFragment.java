/*
 * Shows the market's categories as swipeable tabs once the server has returned them. The layout is
 * inflated at once, and the category request runs in the background. When it succeeds,
 * onTabsLoadComplete builds the pager adapter, binds the tab strip to it and hides the progress
 * bar. The pager and adapter exist only after that callback, so onConfigurationChanged checks for
 * null before it asks the adapter to reset its span count on rotation.
 */
package com.ralviren.market;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralviren.brucha.fragments.BaseFragment;
import com.ralviren.brucha.registration.API;
import com.gamainmodule.R;

public class MarketFragment extends BaseFragment {

    MarketPagerAdapter mAppSectionsPagerAdapter;

    ViewPager mViewPager;
    View rootView;
    private int screenOrientation;

    /**
     * Runs from the request callback, so rootView must already be inflated and an activity
     * attached. A new adapter is built each time this runs.
     */
    void onTabsLoadComplete(Categories categories) {
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        mAppSectionsPagerAdapter = new MarketPagerAdapter(getActivity().getLayoutInflater(), categories.getMarketCategories(), getActivity());
        mViewPager = rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // Selecting a tab moves the pager to the same index. Unselect and reselect are left as
        // no-ops.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // This is the only place the progress bar is hidden, so it stays visible until categories
        // arrive.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.activity_market, null);

        // Kept so that onConfigurationChanged can tell a rotation apart from other configuration
        // changes.
        screenOrientation = getActivity().getResources().getConfiguration().orientation;

        API.prepareRequest("GetMarketCategory").execute(new API.ApiListener<Categories>() {
            @Override
            public void loadComplete(Categories categories) {
                // The response can arrive after the fragment is detached. The adapter needs the
                // activity, so the result is dropped in that case.
                if (getActivity() != null) {
                    onTabsLoadComplete(categories);
                }
            }

            @Override
            public void loadError(String message) {

            }
        });


        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of orientation triggers the span reset, and the stored value is updated
        // first.
        if (newConfig.orientation != screenOrientation) {
            screenOrientation = newConfig.orientation;
            if (mViewPager != null) {
                ((MarketPagerAdapter) mViewPager.getAdapter()).resetSpanCount();
            }
        }
    }


}
