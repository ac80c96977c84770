/*
 * Holds the data for one settings entry: a name, detail text, numeric id and category, a feature
 * icon, a second icon and an on/off flag. Each member is a plain getter or setter with no checks,
 * so a null or any int is stored and returned as given.
 */
package com.bralaro.qplatform;

import android.graphics.drawable.Drawable;

public class SettingItemModel {
    private String _detail;
	private String _featureName;
    private int _category;
    private int _id;
	private Drawable _featureIcon;
	private boolean _enableFeature;
	private Drawable _enableFeatureIcon;

	/**
	 * Only records the flag. Neither icon is swapped and nothing is notified, so the caller
	 * chooses which of the two icons to show.
	 */
	public void enableFeature(boolean isEnable){
		_enableFeature = isEnable;
	}

	public boolean isEnabledFeature(){
		return _enableFeature;
	}
	
	public Drawable getFeatureIcon() {
		return _featureIcon;
	}

	public void setEnableFeatureIcon(Drawable enableFeatureIcon){
		_enableFeatureIcon = enableFeatureIcon;
	}

	public Drawable getEnableFeatureIcon(){
		return _enableFeatureIcon;
	}

	public void setFeatureIcon(Drawable icon) {
		_featureIcon = icon;
	}

	public int getId() {
		return _id;
	}

	
	public void setId(int id) {
		_id = id;
	}
	
	public int getCategory() {
		return _category;
	}

	public void setCategory(int category) {
		this._category = category;
	}

	public String getFeatureName() {
		return _featureName;
	}

	public void setFeatureName(String featureName) {
		this._featureName = featureName;
	}

	public String getDetail() {
		return _detail;
	}

	public void setDetail(String _detail) {
		this._detail = _detail;
	}
}
