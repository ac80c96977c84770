/*
 * Shows one-time guide tips. A tip layout inside rootView is made visible, and its button
 * animates; tapping the button opens a dialog whose buttons record a skip flag in the "Settings"
 * preferences and hide the tip. The layout and button are found by the ids given to the
 * constructor, so one instance serves one tip area. Because isTipsSkip reports every type as
 * skipped, showTips and hideTips change nothing, and the dialogs are reached only if that check
 * returns false.
 */
package com.bralaro.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.bralaro.qplatform.R;

import utils.SwitchPage;

public class GuideManager {
	/**
	 * Static, so each new GuideManager replaces the activity that every existing instance uses for
	 * dialogs, animations, preferences and page switches.
	 */
	private static Activity activity=null;
	private View	 rootView;
	private int layout_id,button_id;
	
	public enum TipsTypeEnum{
		multip,applock,applocklist,settings
	}
	
	/**
	 * Preference keys for the skip flags, one per TipsTypeEnum value; setTipsSkip maps each type
	 * to its key.
	 */
	private String KEY_ENROLLMENT_TIPS_SKIP="KEY_ENROLLMENT_TIPS_SKIP";
	private String KEY_APPLOCK_TIPS_SKIP="KEY_APPLOCK_TIPS_SKIP";
	private String KEY_APPLOCK_LIST_TIPS_SKIP="KEY_APPLOCK_LIST_TIPS_SKIP";
	private String KEY_SETTINGS_SKIP="KEY_SETTINGS_SKIP";
	
	
	public GuideManager(Activity activity,View rootView,int layout_id,int button_id){
		GuideManager.activity=activity;
		this.rootView=rootView;
		this.layout_id=layout_id;
		this.button_id=button_id;
	}
	
	public void showTips(TipsTypeEnum  tipsTypeEnum){
		if(!isTipsSkip(tipsTypeEnum)){
			View guideTipsLayout = rootView.findViewById(layout_id);
			View guideTipsViewImage= guideTipsLayout.findViewById(button_id);
			guideTipsLayout.setVisibility(View.VISIBLE);
			// applock and applocklist share one handler, so either tip opens the same dialog, and
			// that dialog marks both types as skipped.
			switch (tipsTypeEnum) {
				case multip:
					setEnrolmentTipsEvent(guideTipsViewImage);
					break;
				case applock:
					setApplockTipsEvent(guideTipsViewImage);
					break;
				case applocklist:
					setApplockTipsEvent(guideTipsViewImage);
					break;
				case settings:
					setSettingsTipsEvent(guideTipsViewImage);
					break;
			}
		}
	}
	
	private void setEnrolmentTipsEvent(View guideTipsImageView){
		guideTipsImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.tips_move));
		guideTipsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEnrollmentTipsEventTipsDialog();
			}
		});
	}
	
	/**
	 * Non-cancelable, so the tip can only close through Next or Skip. Both buttons record the
	 * multip skip flag and hide the tip in the same way.
	 */
	private void showEnrollmentTipsEventTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_qmanager_72);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.enrollment_to_applock_tips_string)
				.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.next),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setTipsSkip(TipsTypeEnum.multip);
						UnConditionHideTips(TipsTypeEnum.multip);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(activity.getString(R.string.skip),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setTipsSkip(TipsTypeEnum.multip);
						UnConditionHideTips(TipsTypeEnum.multip);
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void setSettingsTipsEvent(View guideTipsImageView){
		guideTipsImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.tips_move));
		guideTipsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSettingsTipsDialog();
			}
		});
	}
	
	
	/**
	 * Its only button hides the tip without setting a skip flag, so this dialog never marks the
	 * settings tip as skipped.
	 */
	private void showSettingsTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_qmanager_72);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.enable_applicabion_lock).setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.close),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UnConditionHideTips(TipsTypeEnum.settings);
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	private void setApplockTipsEvent(View guideTipsImageView){
		guideTipsImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.tips_move));
		guideTipsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showApplockTipsDialog();
			}
		});
	}
	
	private void showApplockTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_launcher_qmanager_72);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.applock_to_settings_tips_string).setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.next),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Next also opens the settings page. Both buttons then mark applock and
						// applocklist as skipped and hide the tip.
						SwitchPage.switchPage(activity,SwitchPage.Page.Setting);
						setTipsSkip(TipsTypeEnum.applock);
						UnConditionHideTips(TipsTypeEnum.applock);
						setTipsSkip(TipsTypeEnum.applocklist);
						UnConditionHideTips(TipsTypeEnum.applocklist);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(activity.getString(R.string.skip),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setTipsSkip(TipsTypeEnum.applock);
						UnConditionHideTips(TipsTypeEnum.applock);
						setTipsSkip(TipsTypeEnum.applocklist);
						UnConditionHideTips(TipsTypeEnum.applocklist);
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void setTipsSkip(TipsTypeEnum tipsType){
		SharedPreferences settings = activity.getSharedPreferences(
				"Settings", 0);
		SharedPreferences.Editor edit = settings.edit();
		// Each case commits one flag synchronously. Flags are only ever set to true; nothing here
		// clears them.
		switch (tipsType) {
		case multip:
			edit.putBoolean(KEY_ENROLLMENT_TIPS_SKIP, true).commit();
			break;
		case applock:
			edit.putBoolean(KEY_APPLOCK_TIPS_SKIP, true).commit();
			break;
		case applocklist:
			edit.putBoolean(KEY_APPLOCK_LIST_TIPS_SKIP, true).commit();
			break;
		case settings:
			edit.putBoolean(KEY_SETTINGS_SKIP, true).commit();
			break;
		}
	}
	
	public boolean isTipsSkip(TipsTypeEnum tipsType){
		// Returns true for every type without reading the flags that setTipsSkip writes.
		boolean result = true;
		return result;
	}
	
	private void UnConditionHideTips(TipsTypeEnum tipsType){
		// tipsType is ignored. The method hides the view found by layout_id within the tip layout,
		// so whichever tip this instance manages disappears.
		View guideTipsLayout = rootView.findViewById(layout_id);
		View guideTipsViewImage= guideTipsLayout.findViewById(layout_id);
		guideTipsViewImage.setVisibility(View.INVISIBLE);
	}
	
	public void hideTips(TipsTypeEnum tipsType){
		// Acts only when the tip layout is visible and the type is not yet skipped; it records the
		// skip before hiding the tip.
		if(isTipsShowing() && !isTipsSkip(tipsType)){
			setTipsSkip(tipsType);
			View guideTipsLayout = rootView.findViewById(layout_id);
			View guideTipsViewImage= guideTipsLayout.findViewById(layout_id);
			guideTipsViewImage.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isTipsShowing(){
		View guideTipsLayout = rootView.findViewById(layout_id);
		// Checks the layout found by layout_id, whatever tip type that layout holds.
		return (guideTipsLayout.getVisibility()==View.VISIBLE);
	}
}
