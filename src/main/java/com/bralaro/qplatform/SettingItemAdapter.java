/*
 * Shows one row per SettingItemModel from the list it was given, reading count, items and ids
 * straight from that list. getView inflates setting_item only when no recycled view is offered,
 * caches the row's child views in a ViewHolder stored as the view's tag, and binds four of the
 * model's fields into them each time.
 */
package com.bralaro.qplatform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class SettingItemAdapter extends BaseAdapter {
	private Context _context;
	/**
	 * Kept by reference, not copied, so later changes to the caller's list show up once the
	 * adapter is notified.
	 */
	private List<SettingItemModel> _settingItemModel;

	public SettingItemAdapter(Context context, List<SettingItemModel> settingItemModel) {
		_context = context;
		_settingItemModel = settingItemModel;
	}

	@Override
	public int getCount() {
		return _settingItemModel.size();
	}

	@Override
	public Object getItem(int position) {
		return _settingItemModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the model rather than the position, so it follows the item if rows
		// move.
		return _settingItemModel.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		LayoutInflater inflater = LayoutInflater.from(_context);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.setting_item, null);
			viewHolder._layout = (RelativeLayout) view.findViewById(R.setting_item.main);
			viewHolder._featureIcon = (ImageView) view.findViewById(R.setting_item.feature_icon);
			viewHolder._featureName = (TextView) view.findViewById(R.setting_item.feature_name);
			viewHolder._enableFeatureIcon = (ImageView) view.findViewById(R.setting_item.enable_feature_icon);
			viewHolder._detail = (TextView) view.findViewById(R.setting_item.detail);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		SettingItemModel settingItemModel = _settingItemModel.get(position);

		// All four fields are set on every call because a recycled view still shows the previous
		// row's values.
		viewHolder._featureIcon.setBackgroundDrawable(settingItemModel.getFeatureIcon());
		viewHolder._featureName.setText(settingItemModel.getFeatureName());
		viewHolder._enableFeatureIcon.setBackgroundDrawable(settingItemModel.getEnableFeatureIcon());
		viewHolder._detail.setText(settingItemModel.getDetail());

		return view;
	}

	class ViewHolder {
		RelativeLayout _layout;
		ImageView _featureIcon;
		TextView _featureName;
		ImageView _enableFeatureIcon;
		TextView _detail;
	}
}
