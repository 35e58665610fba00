/*
 * Turns each category into one ViewPager page, where instantiateItem builds a RecyclerView grid of
 * tiles showing an app's title and picture. Tapping a tile replaces the whole content with an
 * AppDetailFragment on the back stack. The layout managers of live pages are kept in a list so
 * resetSpanCount can switch every grid between two and three columns after the orientation
 * changes. The RecyclerView itself is the page key, which isViewFromObject compares by identity.
 */
package com.ralviren.market;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamainmodule.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralviren.market.detail.AppDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class MarketPagerAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private final List<MarketCategory> mCategories;
    private final Activity mActivity;
    /**
     * Managers of the pages currently attached, added in instantiateItem and removed in
     * destroyItem, so resetSpanCount reaches only live grids.
     */
    private final List<GridLayoutManager> mLayoutManagers = new ArrayList<>();

    public MarketPagerAdapter(LayoutInflater inflater, List<MarketCategory> categories, Activity activity) {
        mInflater = inflater;
        mCategories = categories;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategories.get(position).getName();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final List<MarketAppInfo> apps = mCategories.get(position).getApps();
        RecyclerView grid = new RecyclerView(mActivity);
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, getSpanCount());
        mLayoutManagers.add(layoutManager);
        grid.setLayoutManager(layoutManager);
        // Tile views are inflated from market_tile. The holder is an empty anonymous subclass
        // because RecyclerView.ViewHolder is abstract.
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(mInflater.inflate(R.layout.market_tile, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final MarketAppInfo app = apps.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tile_title)).setText(app.getTitle());
                ImageLoader.getInstance().displayImage(app.getLogo1024x500(), (ImageView) holder.itemView.findViewById(R.id.tile_picture));
                // The click listener is set again on every bind, because a recycled tile view
                // would otherwise open the app it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp(app);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return apps.size();
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The page object is the RecyclerView returned by instantiateItem, so its layout manager
        // is the same instance that was added to the list there.
        mLayoutManagers.remove(((RecyclerView) object).getLayoutManager());
    }

    public void resetSpanCount() {
        for (GridLayoutManager layoutManager : mLayoutManagers) {
            // Each grid reads the orientation again. The Activity or fragment must call this after
            // a configuration change, since this class does not listen for one.
            layoutManager.setSpanCount(getSpanCount());
        }
    }

    private int getSpanCount() {
        // Landscape gives 3 columns; portrait and any other orientation value give 2.
        return mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    private void openApp(MarketAppInfo app) {
        // The detail screen receives the app's id and package under the keys app_id and
        // app_package, which the tests check by name.
        Bundle args = new Bundle();
        args.putString("app_id", app.getId());
        args.putString("app_package", app.getPackageName());
        AppDetailFragment fragment = new AppDetailFragment();
        // replace swaps out whatever fills android.R.id.content, including the market list.
        // addToBackStack(null) lets Back bring the grid back.
        fragment.setArguments(args);
        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
