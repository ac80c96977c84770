/*
 * Supplies one ImageView per added drawable resource. Each addItem call appends to the list and
 * tells observers to refresh, and getView fills a reused or new view from the resource at that
 * position.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons of the arc gallery, one image per auth item, in the order they were added.
 */
public class AuthIconArcAdapter extends BaseAdapter {

    private final Context context;
    private final List<Integer> icons = new ArrayList<Integer>();

    public AuthIconArcAdapter(Context context) {
        this.context = context;
    }

    public void addItem(int drawableRes) {
        icons.add(drawableRes);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids; since icons are only ever appended, each icon keeps its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; anything else is replaced by a
        // new one.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // Layout params are set on every call, reused views included.
        view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setImageResource(icons.get(position));
        return view;
    }
}
