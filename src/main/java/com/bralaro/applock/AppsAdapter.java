/*
 * Adapter for one page of a grid of apps, showing each app's icon and label plus a lock badge when
 * its model is locked. The page's first index and size are fixed in the constructor, and every
 * position is offset by _startIndex into the full shared list. Sizes set through setAppIconSize
 * apply only to cells inflated afterwards, since recycled cells keep the layout params they were
 * created with.
 */
package com.bralaro.applock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.qplatform.R;

import java.util.List;

public class AppsAdapter extends BaseAdapter {

	private Context _context;
	private List<AppsModel> _appModel;
	private AppsModel info;

	
	int _startIndex;
	int _count;
	private boolean isResize=false;
	private int newIconSize=0;

	public AppsAdapter(Context context, List<AppsModel> appModel, int pageNo,
			int pageSize) {
		_context = context;
		_appModel = appModel;
		// Page bounds: with 23 apps and pageSize 10, page 0 starts at 0 with 10 items and page 2
		// starts at 20 with the remaining 3.
		_startIndex = pageNo * pageSize;
		_count = appModel.size() - _startIndex;
		_count = (_count < pageSize) ? _count % pageSize : pageSize;
	}

	@Override
	public int getCount() {
		return _count;
	}

	@Override
	public Object getItem(int position) {	
		return _appModel.get(_startIndex + position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the absolute index in the full list, not the position on the page.
		return _startIndex + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=LayoutInflater.from(_context); 
		ViewHolder viewHolder;
		
		// New cells are inflated once and their child views cached in a ViewHolder tag; recycled
		// cells reuse that holder and skip findViewById.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.app_item, null);
			
			viewHolder.layout = (RelativeLayout)convertView.findViewById(R.id.grid_layout);

			ImageView app_icon = (ImageView)convertView.findViewById(R.id.AppIcon);
			if(isResize){
				app_icon.getLayoutParams().height = newIconSize;
				app_icon.getLayoutParams().width = newIconSize;
			}			
			viewHolder.app_icon = app_icon;
			
			ImageView lock_icon = (ImageView)convertView.findViewById(R.id.LockIcon);
			if(isResize){
				// The lock badge is kept at half the icon size.
				lock_icon.getLayoutParams().height = newIconSize/2;
				lock_icon.getLayoutParams().width = newIconSize/2;
			}			
			viewHolder.lock_icon = lock_icon;
			viewHolder.app_name = (TextView)convertView.findViewById(R.id.AppName);
			    		
    		convertView.setTag(viewHolder); 	
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		info = _appModel.get(_startIndex + position);
		
		viewHolder.app_icon.setBackgroundDrawable(info.getActivity_Icon());
 		    	     	
    	// Both branches set the badge, so a recycled cell that showed a locked app never keeps a
    	// stale badge.
    	if(info._isLocked) {	    		
    		Drawable lock_icon = _context.getResources().getDrawable(R.drawable.lock);	    		
    		viewHolder.lock_icon.setBackgroundDrawable(lock_icon);	    	    		  		
    	}else{
    		viewHolder.lock_icon.setBackgroundDrawable(null);	    		
    	}
    			
		viewHolder.app_name.setText(info.getLabel());
		return convertView;
	}
	
	public void setAppIconSize(int newSize){
		
		isResize = true;
		newIconSize = newSize;	
	}
	
	/**
	 * Caches a cell's child views so rebinding a recycled cell needs no lookups.
	 */
	class ViewHolder {
		RelativeLayout layout;
        ImageView app_icon;
        ImageView lock_icon;
        TextView app_name;
    }	
}
