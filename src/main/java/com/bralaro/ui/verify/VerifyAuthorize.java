/*
 * Hosts the authentication screen: a pager of authentication pages kept in step with an arc-shaped
 * icon gallery, ordered so the stored default method sits in the middle. onCreateView builds the
 * method list, creates one item per method, wires the gallery and pager in initView, and registers
 * with BroadcastReceiveHandler, whose intents arrive in update. In auto mode a success intent
 * grants access at once and saves that method as the default. In manual mode each success moves to
 * the next page, and success on the last page grants access. onGrantFlag, reset in onResume, lets
 * the grant fire only once.
 */
package com.bralaro.ui.verify;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.bralaro.manager.AuthModeManager;
import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.ArcGalleryViewPager;
import com.bralaro.ui.component.AuthFragViewPagerAdapter;
import com.bralaro.ui.component.AuthIconArcAdapter;
import com.bralaro.ui.component.AuthIconArcGallery;
import com.bralaro.ui.component.BralaRoAuthItem;
import com.bralaro.ui.component.BralaRoAuthItem.AuthType;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;
import java.util.List;

import utils.ReusableUtil;

public class VerifyAuthorize extends Fragment implements Observer, ViewPager.OnPageChangeListener {
	
	public static final String FRAGMENT_TAG = VerifyAuthorize.class.getSimpleName();
	private ArcGalleryViewPager mViewPager;
	private AuthFragViewPagerAdapter mAdapter;
	private AuthIconArcGallery arc_icon_gallery;
	private AuthIconArcAdapter arc_icon_adapter;
	private List<BralaRoAuthItem> items = new ArrayList<BralaRoAuthItem>();
	protected List<BralaRoAuthItem.AuthType> items_list = new ArrayList<BralaRoAuthItem.AuthType>();
	private View rootView;
	/**
	 * True once onAuthGrantInside has fired; it blocks repeat grants until onResume clears it.
	 */
	private boolean onGrantFlag = false;
	private Activity activity;
	/**
	 * Index of the page whose authorize function was last started, so the gallery listener can
	 * stop it before starting the new one.
	 */
	private int before_select;
	private AuthModeManager authModeManager;
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Backed by the "Settngs" file and holds DefaultSelectAuth; the try counter in
	 * onAuthGrantInside is written to a different file, "settings".
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	public static VerifyAuthorize newInstance(int sectionNumber) {
		VerifyAuthorize fragment = new VerifyAuthorize();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		authModeManager = AuthModeManager.getInstance(activity);
		settings = activity.getSharedPreferences("Settngs", 0);
		editor = settings.edit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Allows a new grant each time the fragment resumes.
		onGrantFlag=false;
	}
	
	private void addItem(BralaRoAuthItem.AuthType authtype) {
		items.add(new BralaRoAuthItem(authtype));
	}

	/**
	 * Needs items, arc_icon_adapter, arc_icon_gallery and mViewPager already set, as onCreateView
	 * arranges. One icon is added per item in item order, so icon positions match page positions.
	 */
	private void initView() {

		for (BralaRoAuthItem item : items) {
			arc_icon_adapter.addItem(item.icon_select_reource());
		}

		arc_icon_gallery.setAdapter(arc_icon_adapter);
		arc_icon_gallery.invalidate();

		mAdapter = new AuthFragViewPagerAdapter(getActivity().getSupportFragmentManager(), mViewPager, items);
		mViewPager.setOnPageChangeListener(this);

		arc_icon_gallery.setOnItemReallySelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> apdapterview, View item_view, final int position, long item_id) {
				try {
					if (getActivity() != null) {
						// Posted to the UI thread. The old page is stopped before before_select
						// moves on, so it still points at the page being stopped. If the stop or
						// start throws, the error is only logged and before_select keeps its old
						// value.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									mViewPager.setCurrentItem(position, true);
									items.get(before_select).getFragment().stopAuthorizeFunction();
									items.get(position).getFragment().startAuthorizeFunction();
									before_select = position;
								} catch (Exception e) {
									ReusableUtil.Log(FRAGMENT_TAG, e);
								}
							}
						});
					}
				} catch (Exception e) {
					ReusableUtil.Log(FRAGMENT_TAG, e);
				}
			}

			public void onNothingSelected(AdapterView<?> apdapterview) {
			}
		});
	}

	/**
	 * Returns the stored method name, or the name of the given fallback when none has been saved.
	 */
	protected String getDefaultSelectAuth(AuthType DefaultItem) {
		return settings.getString("DefaultSelectAuth", DefaultItem.name());
		
	}
	/**
	 * Adds every method except the stored default to items_list, adding SamsungFingerprint only on
	 * an S5. It then inserts the default in the middle. It only appends; onCreateView clears
	 * items_list first.
	 */
	protected void CreateItemList() {
		
		ArrayList<BralaRoAuthItem.AuthType> temp_list = new ArrayList<BralaRoAuthItem.AuthType>();
		temp_list.add(BralaRoAuthItem.AuthType.Password);
		temp_list.add(BralaRoAuthItem.AuthType.BralaRoFingerprint);
		temp_list.add(BralaRoAuthItem.AuthType.SamsungFingerprint);
		temp_list.add(BralaRoAuthItem.AuthType.Facial);
		temp_list.add(BralaRoAuthItem.AuthType.Voice);
		temp_list.add(BralaRoAuthItem.AuthType.BioPass);
		temp_list.add(BralaRoAuthItem.AuthType.PicLock);
		
		boolean isS5;
		isS5 = ReusableUtil.isS5(activity);
		
		AuthType DefaultItem;
		// The fallback default depends on the device: SamsungFingerprint on an S5,
		// BralaRoFingerprint otherwise.
		if(isS5){
			DefaultItem =  AuthType.SamsungFingerprint;
		}else{
			DefaultItem =  AuthType.BralaRoFingerprint;
		}
		AuthType select_item = DefaultItem;
		for (AuthType authType : temp_list) {
			String now = authType.toString();
			// The matching method is held back here rather than added, so it appears only once, at
			// the insertion after the loop.
			if(now.equals(getDefaultSelectAuth(DefaultItem))){
				ReusableUtil.Log(FRAGMENT_TAG, "select_item = " + select_item);
				ReusableUtil.Log(FRAGMENT_TAG, "authType = " + authType);
				select_item = authType;
			}
			else if (authType == AuthType.SamsungFingerprint) {
				if (isS5) {
					items_list.add(authType);
				}
			} 
			else {
				items_list.add(authType);
				ReusableUtil.Log(FRAGMENT_TAG, "add authType = " + authType.name());
			}
			
		}
		// Inserts at the midpoint; e.g. on a non-S5 with nothing stored, the five others give
		// [Password, Facial, Voice, BioPass, PicLock] and BralaRoFingerprint goes in at 5/2 = 2.
		items_list.add(items_list.size() / 2, select_item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.verify_athorize, container, false);

		arc_icon_gallery = (AuthIconArcGallery) rootView.findViewById(R.verify_allverify.arc_icon);
		arc_icon_adapter = new AuthIconArcAdapter(getActivity());
		mViewPager = (ArcGalleryViewPager) rootView.findViewById(R.verify_allverify.viewpager);
		
		// Both lists are cleared before rebuilding because the fragment keeps them when its view
		// is recreated, and CreateItemList only appends.
		items_list.clear();
		CreateItemList();

		items.clear();
		for (AuthType item : items_list) {
			addItem(item);
		}
		initView();
		before_select = 0;
		
		// (size - 1) / 2 is the index CreateItemList used for the default: 6 items give index 2
		// and 7 items give index 3, so the pager opens on the default method.
		mViewPager.setCurrentItem((items.size() - 1) / 2);
		
		// This registration is undone in onDestroyView, together with the keep-screen-on flag
		// added on the next line.
		BroadcastReceiveHandler.getInstance().register(this);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The current page's authorize function is stopped only when the activity is finishing,
		// not on an ordinary stop.
		if (getActivity().isFinishing()) {
			items.get(mViewPager.getCurrentItem()).getFragment().stopAuthorizeFunction();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		ReusableUtil.hideKeyBoard(activity);
		// items is emptied here and rebuilt by the next onCreateView.
		items.clear();
		if (mViewPager != null) {
			mViewPager.removeAllViews();
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		BroadcastReceiveHandler.getInstance().unregister(this);
	}

	// 改變預設認證方式
	protected void setDefaultItem(){}
	// 改變使用者預設認證方式
	protected void updateDeafaultItem(){}
	// 指紋認證成功時執行
	private void onFingerAuth(String accountId) {
		// Unlike the other success handlers, this one locks paging only in auto mode.
		boolean isAutoMode = authModeManager.isAutoMode();

		if (isAutoMode) {
			mViewPager.setPagingEnabled(false);
			onAuthGrantInside();
		}
	}
	// 聲音辨識成功時執行
	private void onVoiceAuth(String accountId) {
		ReusableUtil.Log(FRAGMENT_TAG, "Auth2" + " FacialAuthFragment " + "onGrant");
		mViewPager.setPagingEnabled(false);

		if (authModeManager.isAutoMode()) {
			onAuthGrantInside();
		}
	}
	// 圖形鎖認證成功時執行
	private void onBioPassAuth(String accountId) {
		ReusableUtil.Log(FRAGMENT_TAG, "onBioPassAuth onGrant");
		mViewPager.setPagingEnabled(false);
		if (authModeManager.isAutoMode()) {
			onAuthGrantInside();
		}
	}
	// 人臉辨識成功時執行
	private void onFacialAuth(String accountId) {
		ReusableUtil.Log(FRAGMENT_TAG, "Auth2" + " FacialAuthFragment " + "onGrant");
		mViewPager.setPagingEnabled(false);
		if (authModeManager.isAutoMode()) {
			onAuthGrantInside();
		}
	}
	// 密碼認證成功時執行
	private void onPasswordAuth() {
		ReusableUtil.Log(FRAGMENT_TAG, "Auth2" + " PasswordLoginFragment " + "onGrant");
		mViewPager.setPagingEnabled(false);
		if (authModeManager.isAutoMode()) {
			onAuthGrantInside();
		}
	}
	// 認證成功後執行
	private void onAuthGrantInside() {
		// On the first success the failed-try counter is reset to 0 and onAuthGrant is called; a
		// later success before onResume does nothing.
		if (onGrantFlag == false) {
			onGrantFlag = true;
			SharedPreferences settings = getActivity().getSharedPreferences("settings", 0);
			settings.edit().putInt("TryToVerifyTimes", 0).commit();
			onAuthGrant();
		}
	}
	// 驗證完成後傳送的參數
	protected void onAuthGrant() {
		// Subclasses may override this; the default sends ACTION_AUTH_VERIFY_SUCCESS through
		// BroadcastReceiveHandler.
		Intent intent = new Intent();
		intent.setAction("ACTION_AUTH_VERIFY_SUCCESS");
		BroadcastReceiveHandler.getInstance().notifyAll(intent);
	}
	
	/**
	 * Empty hook that update calls on ACTION_AUTHENTICATION_TIMEOUT; subclasses can override it.
	 */
	protected void onAuthTimeOut(){
		
	}

	@Override
	public void update(Object data) {
		// data must be an Intent, or the cast fails. The lock, auto-mode and manual-mode branches
		// exclude one another, while the USB and timeout checks below run for every action.
		final Intent intent = (Intent) data;
		String action = intent.getAction();
		final String auth_type;
		ReusableUtil.Log(FRAGMENT_TAG, "action = " + action);
		// 鎖住左右捲動，圖示也鎖起來
		// 延遲後重新送出認證成功
		if (action.equals("ACTION_LOCK_SCROLL")) {
			mViewPager.setPagingEnabled(false);
			arc_icon_gallery.setEnableScroll(false);
			auth_type = intent.getStringExtra(QConfig.AuthType.Type);
			// After 2000 ms the success intent that matches the auth type is rebuilt, copying
			// KEY_ACCOUNT_ID for every type except BralaRoFingerprint.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent sendIntent = new Intent();
					if (auth_type.equals(QConfig.AuthType.Facial)) {
						String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
						sendIntent.setAction("ACTION_FACIAL_VERIFY_SUCCESS");
						sendIntent.putExtra("KEY_ACCOUNT_ID", accountId);
					} else if (auth_type.equals(QConfig.AuthType.Voice)) {
						String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
						sendIntent.setAction("ACTION_VOICE_VERIFY_SUCCESS");
						sendIntent.putExtra("KEY_ACCOUNT_ID", accountId);
					} else if (auth_type.equals(QConfig.AuthType.SamsungFingerprint)) {
						String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
						sendIntent.setAction("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS");
						sendIntent.putExtra("KEY_ACCOUNT_ID", accountId);
					} else if (auth_type.equals(QConfig.AuthType.BralaRoFingerprint)) {
						sendIntent.setAction("ACTION_FINGER_VERIFY_SUCCESS");
					}
					// In manual mode the page's own success already leads on to the next page; a
					// second one would skip a page.
					if (authModeManager.isAutoMode())
						BroadcastReceiveHandler.getInstance().notifyAll(sendIntent);
				}
			}, 2000);
		}
		// 自動模式
		else if (authModeManager.isAutoMode()) {
			if (action.equals("ACTION_PASSWORD_VERIFY_SUCCESS")) {
				onPasswordAuth();
				// Each success also saves its method as DefaultSelectAuth, so CreateItemList
				// centres it next time; a BioPass success is saved as PicLock.
				editor.putString("DefaultSelectAuth", AuthType.Password.name()).commit();
			} else if (action.equals("ACTION_FACIAL_VERIFY_SUCCESS")) {
				String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
				onFacialAuth(accountId);
				editor.putString("DefaultSelectAuth", AuthType.Facial.name()).commit();
			} else if (action.equals("ACTION_BIOPASS_VERIFY_SUCCESS")) {
				String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
				onBioPassAuth(accountId);
				editor.putString("DefaultSelectAuth", AuthType.PicLock.name()).commit();
			} else if (action.equals("ACTION_FINGER_VERIFY_SUCCESS")) {
				onFingerAuth("");
				editor.putString("DefaultSelectAuth", AuthType.BralaRoFingerprint.name()).commit();
			} else if (action.equals("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS")) {
				String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
				onFingerAuth(accountId);
				editor.putString("DefaultSelectAuth", AuthType.SamsungFingerprint.name()).commit();
			} else if (action.equals("ACTION_VOICE_VERIFY_SUCCESS")) {
				String accountId = intent.getStringExtra("KEY_ACCOUNT_ID");
				onVoiceAuth(accountId);
				editor.putString("DefaultSelectAuth", AuthType.Voice.name()).commit();
			}
		} else if (action.equals("ACTION_FACIAL_VERIFY_SUCCESS") || action.equals("ACTION_PASSWORD_VERIFY_SUCCESS") || action.equals("ACTION_FINGER_VERIFY_SUCCESS") || action.equals("ACTION_SAMSUNG_FINGER_VERIFY_SUCCESS")
				|| action.equals("ACTION_VOICE_VERIFY_SUCCESS") || action.equals("ACTION_BIOPASS_VERIFY_SUCCESS")) {
			// In manual mode any of the six success actions only advances the pager; no default is
			// saved.
			gotoNextManualModeFragment();
		}
		// Checked whatever the branch above did, so USB attach and timeout are handled in every
		// mode.
		if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
			ReusableUtil.RequestPermission(getActivity());
		} else if (action.equals("ACTION_AUTHENTICATION_TIMEOUT")) {
			onAuthTimeOut();
		}
	}

	// 手動模式下認證完後就到下個認證頁面，全部完成則視為認證成功
	private void gotoNextManualModeFragment() {
		// e.g. with 6 pages, index 5 is the last one: 5 + 1 >= 6, so the manual-mode success is
		// broadcast and access is granted; from index 2 the pager moves to 3.
		int currentIndex = mViewPager.getCurrentItem();
		ReusableUtil.Log(FRAGMENT_TAG, "currentIndex = " + currentIndex);
		ReusableUtil.Log(FRAGMENT_TAG, "adapter.getCount() = " + mAdapter.getCount());
		if (currentIndex + 1 >= mAdapter.getCount()) {
			Intent intent = new Intent();
			intent.setAction("ACTION_MANUAL_MODE_VERIFY_SUCCESS");
			BroadcastReceiveHandler.getInstance().notifyAll(intent);
			onAuthGrantInside();

		} else {
			mViewPager.setCurrentItem(currentIndex + 1);
		}
	}

	public void onPageSelected(int position) {
		// The gallery follows the pager unless the gallery is still rolling and the pager is not
		// flipping, in which case the gallery is left alone.
		if (arc_icon_gallery.isRolling() == false || mViewPager.isFlipping()) {
			arc_icon_gallery.setSelection(position, true);
		}
		ReusableUtil.hideKeyBoard(activity);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With a single page, its authorize function is started here on every scroll callback;
		// every scroll also restarts the timeout timer.
		if (items.size() == 1) {
			items.get(0).getFragment().startAuthorizeFunction();
		}
		resetTimer();
	}

	public void onPageScrollStateChanged(int state) {
	}

	private void resetTimer() {
		// Restarts the AuthTimeoutManager timer, passing the btn_timer view from this layout.
		AuthTimeoutManager manager = AuthTimeoutManager.getInstance(getActivity());
		manager.resetTimer(true, rootView.findViewById(R.verify_allverify.btn_timer));
	}
}
