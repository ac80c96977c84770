package com.bralaro.ui.component;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Shows the fragment of each auth item as a page of the pager, which it sets itself on. Pages are
 * always made from getItem, so the page at a position is the fragment of items.get(position).
 */
public class AuthFragViewPagerAdapter extends FragmentStatePagerAdapter {

    private final List<BralaRoAuthItem> items;

    public AuthFragViewPagerAdapter(FragmentManager fm, ArcGalleryViewPager pager, List<BralaRoAuthItem> items) {
        super(fm);
        this.items = items;
        pager.setAdapter(this);
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
