/*
 * Pages are AuthFunctionView objects. Their views join the pager container when instantiated and
 * leave it when destroyed. The key object the pager holds is the AuthFunctionView itself, which
 * isViewFromObject matches to its view.
 */
package com.bralaro.ui.component;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import utils.AuthFunctionView;

/**
 * Pages made from AuthFunctionViews, in the order they were added.
 */
public class AuthViewPageAdapter extends PagerAdapter {

    private final List<AuthFunctionView> views = new ArrayList<AuthFunctionView>();

    public void addView(AuthFunctionView view) {
        views.add(view);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AuthFunctionView item = views.get(position);
        container.addView(item.getView());
        // The item, not its view, is returned, so destroyItem and isViewFromObject can cast the
        // key back to AuthFunctionView.
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((AuthFunctionView) object).getView());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((AuthFunctionView) object).getView();
    }
}
