/*
 * Lists fingerprint devices found by a scan in two lists, linked devices and new ones, and
 * connects to the one tapped. Addresses of devices once connected from the new list are kept in
 * the "settings" preferences under ConnectedBioPassDevices and loaded in onCreate. refresh runs on
 * every resume and from the search button: it clears both lists, fills the linked list from
 * BLEManager.listBioPass and starts the scan through the control object, whose progress callbacks
 * sort each found device into a list. Scanning stops in onPause and onDestroyView, and a
 * successful connection saves the address and moves on to the next enrolment page.
 */
package com.bralaro.ui.enrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.control.enrol.EnrolBioPassSettingControl;
import com.bralaro.manager.QAccountManager;
import com.bralaro.manager.SNManager;
import com.bralaro.qplatform.R;
import com.elrevia.hardware.IFingerprintDevice;
import com.elrevia.hardware.fingerprint.BLE.BLEManager;
import com.elrevia.hardware.fingerprint.BLE.ConnectionListener;
import com.elrevia.hardware.fingerprint.BLE.ErrorCode;
import com.elrevia.hardware.fingerprint.BLE.QBioPass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import utils.ControlListener;
import utils.QEvent;
import utils.ReusableUtil;
import utils.SwitchPage;

public class EnrolBioPassSetting extends EnrolFragment implements AdapterView.OnItemClickListener {

	public static final String FRAGMENT_TAG = EnrolBioPassSetting.class.getCanonicalName();
	private String AccountID;
	private SNManager SNMgt;
	private BioPassAdapter adapter;
	private BioPassAdapter connected_adapter;
	private ListView biopassistview;
	private ListView connectistview;
	private RelativeLayout connected_area;
	private ImageButton backkey;
	private EnrolBioPassSettingControl control;
	private Button refreshButton;
	private FragmentActivity activity;
	private View rootView;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Set<String> ConnectedBioPassDevices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		control = new EnrolBioPassSettingControl(activity);
		AccountID = QAccountManager.getInstance(activity).getLoginAccountId();
		SNMgt = SNManager.findSNManager(activity, AccountID);
		adapter = new BioPassAdapter(activity);
		connected_adapter = new BioPassAdapter(activity);
		settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// copy, since the set returned by SharedPreferences must not be modified
		ConnectedBioPassDevices = new HashSet<String>(settings.getStringSet("ConnectedBioPassDevices", new HashSet<String>()));
		editor = settings.edit();
	}

	protected void cancel_btn_click() {
		SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		control.stopAuthorize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.enrolbiopass_setting, container, false);
		//findViewById
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		biopassistview =(ListView) rootView.findViewById(R.enrolbiopass_setting.new_device_list);
		connectistview =(ListView) rootView.findViewById(R.enrolbiopass_setting.connected_device_list);
		connected_area = (RelativeLayout) rootView.findViewById(R.enrolbiopass_setting.connected_device_area);
		backkey = (ImageButton)rootView.findViewById(R.enrolbiopass_setting.cancelbtn);
		refreshButton = (Button) rootView.findViewById(R.enrolbiopass_setting.search_button);
		//setting
		refreshButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		backkey.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelback();
			}
		});
		connectistview.setAdapter(connected_adapter);
		connectistview.setOnItemClickListener(this);
		biopassistview.setAdapter(adapter);
		biopassistview.setOnItemClickListener(this);
		return rootView;
	}
	
	/**
	 * Both lists are cleared before the new listener is installed, so the new scan starts from
	 * empty lists apart from the devices BLEManager already holds.
	 */
	public void refresh(){
		// connect task start
		adapter.removeAll();
		connected_adapter.removeAll();
		control.setControlListener(new ControlListener(){
			@Override
			public void onProgress(QEvent Status, Object... objects) {
				// A scan timeout restarts the scan, so scanning continues until onPause or
				// onDestroyView stops it.
				if (Status == QEvent.onScanTimeOut) {
					control.startAuthorize();
				} else {
						// Any other progress event is read as carrying the found QBioPass as its
						// first argument; list changes are posted to the UI thread because they
						// touch adapters and views.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								QBioPass tmp = (QBioPass) objects[0];
								// Check this biopass is connected or not
								if(ConnectedBioPassDevices != null)
									for(String biopassaddr:ConnectedBioPassDevices)
										if(biopassaddr.equals(tmp.getAddress()))
										{
											// A device whose address was saved earlier goes to the
											// linked list, which is then made visible; add skips
											// it if an equal object is already there.
											connected_adapter.add(tmp);
											connected_adapter.notifyDataSetChanged();
											connectistview.invalidate();
											connected_area.setVisibility(View.VISIBLE);
										}
								
								// Remove and keep the latest biopass
								for (int i = 0; i < adapter.getCount() ; ++i) {
									// Earlier entries with the same address are dropped from the
									// new list so the latest scan object takes their place.
									if (adapter.getItem(i).getAddress().equals(tmp.getAddress())) {
										adapter.remove(i);
									}
								}
								ReusableUtil.Log("Dev", "OnProgress = " + tmp.toString());
								// Checking both adapters keeps a device already shown in the
								// linked list out of the new list.
								if (!adapter.contains(tmp) && !connected_adapter.contains(tmp)){
									ReusableUtil.Log("Dev", "BioPass Name = " + tmp.getName());
									ReusableUtil.Log("Dev", "BioPass Addr = " + tmp.getAddress());
									adapter.add(tmp);
									adapter.notifyDataSetChanged();
									biopassistview.invalidate();
								}
							}
						});
					}
			}
			
			@Override
			public void onInit(QEvent Status, Object... objects) {
				// Only cancel and init failure produce a toast; other init statuses are ignored.
				if(Status == QEvent.Cancel)
					ReusableUtil.ToastAlways(getActivity(), "User Cancel");
				else if(Status == QEvent.Init_Fail)
					ReusableUtil.ToastAlways(getActivity(), "Initial Fail");
			}
			
			@Override
			public void onFinish(QEvent Status, Object... objects) {
			}
			
		});
		//Setting all connected_devices
		if(BLEManager.listBioPass().size() > 0){
			connected_adapter.addAll(BLEManager.listBioPass());
			connected_area.setVisibility(View.VISIBLE);
			connected_adapter.notifyDataSetChanged();
			connectistview.invalidate();
		}else{
			connected_area.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		biopassistview.invalidate();
		// The scan starts last, after the listener is set and both lists are reset.
		control.startAuthorize();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onPause() {
		ReusableUtil.Log(FRAGMENT_TAG, "onPause()");
		super.onPause();
		control.stopAuthorize();
	}

	/**
	 * 按键监听
	 */
	private void cancelback() {
		SwitchPage.switchPage(activity, SwitchPage.Page.CancelBack);
	}

	/**
	 * 用于Fragment之间跳转
	 * @param page  跳转类型标志
	 */
	protected void BackToPage(SwitchPage.Page page) {
		SwitchPage.switchPage(activity, page);
	}

	@Override
	public void onItemClick(AdapterView<?> listview, View view, int index, long id) {
		// The tapped row is looked up in the adapter behind whichever list was clicked.
		if(listview == biopassistview || listview ==connectistview){
			final QBioPass select_biopass;
			if(listview == biopassistview)
				select_biopass = adapter.getItem(index);
			else
				select_biopass = connected_adapter.getItem(index);
			BLEManager.connectDevice(activity, select_biopass, new ConnectionListener() {
				@Override
				public void onError(ErrorCode error_code, String message) {
					ReusableUtil.Log("Dev", "onError");
					ReusableUtil.ToastAlways(getActivity(), "onError");
				}
				@Override
				public void onDisConnection() {
					ReusableUtil.Log("Dev", "onDisConnection");
				}
				@Override
				public void onConnectioned(IFingerprintDevice biopass_device) {
					ReusableUtil.Log("Dev", "onConnectioned");
					// Only a device picked from the new list adds its address, but a pick from the
					// linked list still rewrites the same set; a fresh copy is stored and
					// committed synchronously before the page switches.
					if(!(ConnectedBioPassDevices.contains(select_biopass.getAddress()))
							&& listview == biopassistview)
						ConnectedBioPassDevices.add(select_biopass.getAddress());
					editor.putStringSet("ConnectedBioPassDevices", new HashSet<String>(ConnectedBioPassDevices));
					editor.commit();
					SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPickLockExample);
				}
				
				@Override
				public void onAlreadyConnected(IFingerprintDevice biopass_device) {
					// The already-connected case takes the same steps as a new connection, so both
					// end on the lock-example page.
					ReusableUtil.Log("Dev", "onAlreadyConnected");
					if(!(ConnectedBioPassDevices.contains(select_biopass.getAddress()))
							&& listview == biopassistview)
						ConnectedBioPassDevices.add(select_biopass.getAddress());
					editor.putStringSet("ConnectedBioPassDevices", new HashSet<String>(ConnectedBioPassDevices));
					editor.commit();
					SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPickLockExample);
				}
			});
		}
	}

	/**
	 * Each list is backed by an ArrayList of QBioPass, and duplicates are judged by
	 * QBioPass.equals.
	 */
	public class BioPassAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ArrayList<QBioPass> BioPassList;
		public BioPassAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			BioPassList = new ArrayList<QBioPass>();
		}
		
		//Add the function for the biopass not duplicate
		public boolean contains(Object object){
			return BioPassList.contains(object);
		}
		
		/**
		 * Unlike add, addAll appends without checking for duplicates.
		 */
		public void addAll(Collection<QBioPass> list){
			BioPassList.addAll(list);
			notifyDataSetChanged();
		}
		
		/**
		 * Listeners are notified even when the item was a duplicate and nothing was added.
		 */
		public void add(QBioPass tmp){
			if(!BioPassList.contains(tmp))
				BioPassList.add(tmp);
			notifyDataSetChanged();
		}
		
		public void remove(int position){
			BioPassList.remove(position);
			notifyDataSetChanged();
		}
		
		public void removeAll(){
			BioPassList.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return BioPassList.size();
		}
		@Override
		public QBioPass getItem(int position) {
			return BioPassList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and only the device name is filled in.
			convertView = mInflater.inflate(R.layout.biolist_item,null);		
			TextView t = (TextView) convertView.findViewById(R.biolist_item.device_name);
            t.setText(BioPassList.get(position).getName());
            return convertView;
		}
	}
}
