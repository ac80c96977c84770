/*
 * Shows the app's settings screen: switch rows stored in the "Settings" SharedPreferences, update
 * and firmware options, timeout pickers and logout. onCreate opens the preferences and one shared
 * editor, and onCreateView inflates the layout, reads the last dongle type and calls
 * updateSettingsList to set every switch image and click handler. The screen rebuilds itself on a
 * local "IS_ENABLE_DEBUG_MODE" broadcast and on the "ACTION_GOT_PERMISSION" intent from
 * BroadcastReceiveHandler. onDestroyView removes both registrations that onCreateView made.
 * Authentication and device timeouts are chosen in list dialogs that save through
 * AuthTimeoutManager and PowerControlManager.
 */
package com.bralaro.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.manager.PowerControlManager;
import com.bralaro.manager.UpdateManager;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.FWUpdate;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;
import com.bralaro.ui.QPlatformActivity;
import com.bralaro.ui.verify.VerifyBralaRoFingerprint;
import com.bralaro.ui.verify.VerifyPassword;
import com.elrevia.hardware.DeviceType;
import com.elrevia.software.patterns.Observer;

import java.util.ArrayList;

import utils.ReusableUtil;
import utils.SwitchPage;

public class Settings extends Fragment implements Observer
{
	/**
	 * Tag passed to every ReusableUtil.Log call in this class.
	 */
	public final static String FRAGMENT_TAG = Settings.class.getSimpleName();
	private View rootView;
	/**
	 * Opened in onCreate with mode 0 (Context.MODE_PRIVATE); every switch handler reads its
	 * current state from here.
	 */
	private SharedPreferences settings;
	/**
	 * One editor shared by all handlers; each write is followed by commit(), so it is persisted
	 * synchronously before the switch image changes.
	 */
	private SharedPreferences.Editor editor;
	private static final boolean ENABLE_UPDATE_EFFECTS = true;
	/**
	 * Dongle type read in onCreateView; it decides which rows updateSettingsList wires up or
	 * hides.
	 */
	private DeviceType theLastTimeDongle;
	public static final int REQUEST_OPEN_PASSWORDACTIVITY = 198;  
	public static final int REQUEST_OPEN_BINDACTIVITY = 199;  
	/**
	 * Reset to none in onDestroyView; update() acts on the too-many-password-errors intent only
	 * when this equals password.
	 */
	protected directEnum directToActivity;  
	private ListView listView;
	/**
	 * Cached in onCreate so the listeners and the unregister in onDestroyView use the same
	 * Activity reference.
	 */
	private FragmentActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = getActivity();
		ReusableUtil.Log(FRAGMENT_TAG, "onCreate");
		settings = getActivity().getSharedPreferences("Settings", 0);
		editor = settings.edit();

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Reset first, then both unregisters pair with the registrations in onCreateView, so no
		// broadcast calls updateSettingsList after the views are gone.
		directToActivity = directEnum.none;
		BroadcastReceiveHandler.getInstance().unregister(Settings.this);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		String deviceName = Build.MODEL;
		rootView = inflater.inflate(R.layout.settings, container, false);
		// Must be read before updateSettingsList, which branches on it for the power sound, device
		// and firmware rows.
		theLastTimeDongle=ReusableUtil.GetLastTimeDongle(getActivity());
		ReusableUtil.Log(FRAGMENT_TAG, "theLastTimeDongle = "+ theLastTimeDongle);
		updateSettingsList();
			
			ImageView backImageView = (ImageView) rootView.findViewById(R.settings.backImageView);
	    	ReusableUtil.setTitleTouchListener(getActivity(), backImageView, R.drawable.but_home_securelock_titlebar_normal, R.drawable.but_home_securelock_titlebar_pressed);  
	        // Any local broadcast matching this action reaches mMessageReceiver, which rebuilds
	        // the whole list.
	        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
	       			  new IntentFilter("IS_ENABLE_DEBUG_MODE"));

	        // Registers this fragment as an Observer; intents then arrive through update().
	        BroadcastReceiveHandler.getInstance().register(Settings.this);
			return rootView;
		}
		
	/**
	 * Looks the view up in rootView, so it works only after onCreateView has inflated the layout;
	 * FIT_END pins the switch image to the right edge.
	 */
	private void setSwitchBtn(boolean isEnable,int Image_id ) {
		ImageView btn = (ImageView) rootView.findViewById(Image_id);
		btn.setScaleType(ImageView.ScaleType.FIT_END);
		btn.setImageResource(isEnable ? R.drawable.switch_on : R.drawable.switch_off);
	}
	
	
	/**
	 * Reads each setting, sets its switch image and attaches click handlers; calling it again
	 * replaces the listeners rather than adding more, which lets broadcasts rebuild the screen.
	 */
	private void updateSettingsList()
	{
		ReusableUtil.Log(FRAGMENT_TAG, "updateSettingsList");

		// SOUND EFFECTS
		boolean enableFeature = settings.getBoolean(getString(R.string.sound_effects), true);
		// The default is true, so a missing key shows the switch on and the first tap stores
		// false.
		setSwitchBtn(enableFeature, R.settings.sound_effect_switch);
		RelativeLayout sound_effects = (RelativeLayout) rootView.findViewById(R.settings.sound_effect_layout);
		sound_effects.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View view)
				{
					// The handler rereads the stored value instead of capturing it, so each tap
					// flips whatever is currently persisted.
					boolean enableFeature = settings.getBoolean(getString(R.string.sound_effects), true);
					enableFeature = !enableFeature ? true : false;
					editor.putBoolean(getString(R.string.sound_effects), enableFeature).commit();
					setSwitchBtn(enableFeature, R.settings.sound_effect_switch);
				}
		});
		
		// Power sound switch 
		if(theLastTimeDongle==DeviceType.QCase1)
		{
			
		
			// Only QCase1 dongles get the power-notify sound toggle, stored under its own key with
			// the same default-true rule.
			enableFeature = settings.getBoolean(getString(R.string.power_notify_sound_effects), true);
			setSwitchBtn(enableFeature, R.settings.power_sound_effect_switch);
			RelativeLayout power_sound_effect_switch = (RelativeLayout) rootView.findViewById(R.settings.power_sound_effect_layout);
			power_sound_effect_switch.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						boolean enableFeature = settings.getBoolean(getString(R.string.power_notify_sound_effects), true);
						enableFeature = !enableFeature ? true : false;
						editor.putBoolean(getString(R.string.power_notify_sound_effects), enableFeature).commit();
						setSwitchBtn(enableFeature, R.settings.power_sound_effect_switch);
					}
			});
		}

		// AUTO UPDATE
		enableFeature = UpdateManager.isEnable(activity);
		// State comes from UpdateManager.isEnable, while the handler writes the
		// auto_update_effects key directly.
		setSwitchBtn(enableFeature, R.settings.auto_update_switch);
		RelativeLayout autoUpdate = (RelativeLayout) rootView.findViewById(R.settings.auto_update_layout);
		autoUpdate.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View view)
				{
					boolean enableFeature = UpdateManager.isEnable(activity);
					enableFeature = !enableFeature ? true : false;
					// Turning the setting off always writes false at once; turning it on while
					// getNetworkState returns 1 writes nothing here and defers to a confirmation
					// dialog that stores true only on OK.
					if(enableFeature&&ReusableUtil.getNetworkState( getActivity() )==1){
						launchChargeMobileFeeMessage(getString(R.string.auto_update_effects), getActivity().getString(R.string.charge_mobile_fee_msg), null);
					}else{
						editor.putBoolean(getString(R.string.auto_update_effects), enableFeature).commit();

						setSwitchBtn(enableFeature, R.settings.auto_update_switch);
					}
				}
		});
		
		RelativeLayout checkUpdate = (RelativeLayout) rootView.findViewById(R.settings.manual_update_layout);
		checkUpdate.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View view)
				{
					// A manual check starts the update procedure directly, independent of the
					// auto-update switch.
					UpdateManager.launchUpdateProcedure(getActivity(), new Handler(), true);
				}
		});
		
		// Authentication Time out
		RelativeLayout authenticationTimeout = (RelativeLayout) rootView.findViewById(R.settings.auth_time_layout);
		authenticationTimeout.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View view)
				{
					showAuthenticationTimeoutDialog();
				}
		});
		
		// Device Time out
		if(theLastTimeDongle!=DeviceType.QCase1){
			// Visibility is set in both branches, so the device timeout row appears only for
			// non-QCase1 dongles.
			rootView.findViewById(R.settings.device_group).setVisibility(View.VISIBLE);
		RelativeLayout Device_auto_power_off = (RelativeLayout) rootView.findViewById(R.settings.device_poweroff_layout);
		Device_auto_power_off.setOnClickListener(new View.OnClickListener()
		{
				@Override
				public void onClick(View view)
				{
					showDeviceTimeoutDialog();
				}
		});
		}else{
			rootView.findViewById(R.settings.device_group).setVisibility(View.GONE);
		}

		// FW update
		String errorMsg=ReusableUtil.GetDeviceStatusMsg(activity, QConfig.CheckDeviceType.ALL, null);
		// The firmware row is wired only when the status check returns an empty message for all
		// device types and the dongle is not QCase1.
		if(errorMsg.isEmpty()&&theLastTimeDongle!=DeviceType.QCase1)
		{
			enableFeature = FWUpdate.isEnable(activity);
			ReusableUtil.Log(FRAGMENT_TAG, "enableFeature = FWUpdate.isEnable(activity); = "+ enableFeature);
			setSwitchBtn(enableFeature, R.settings.device_fw_update_switch);
			RelativeLayout autoUpdate2 = (RelativeLayout) rootView.findViewById(R.settings.device_fw_update_layout);
			autoUpdate2.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						boolean enableFeature = FWUpdate.isEnable(activity);
						enableFeature = !enableFeature ? true : false;
						if(enableFeature)
						{
							// Enabling goes through the firmware dialog; only its Runnable writes
							// true and flips the switch, so the switch stays off unless that
							// Runnable runs.
							FWUpdate.launchDialog(activity,new Handler(),true,new Runnable(){
								@Override
								public void run() 
								{
									editor.putBoolean(getString(R.string.auto_FW_update_effects), true);
									editor.commit();
									setSwitchBtn(true, R.settings.device_fw_update_switch);
								}
							}); 
						}
						else
						{
							// Disabling needs no confirmation: false is committed and the switch
							// is redrawn immediately.
							editor.putBoolean(getString(R.string.auto_FW_update_effects), false);
							editor.commit();
							setSwitchBtn(enableFeature, R.settings.device_fw_update_switch);
						}
					}
			});	
		}

		RelativeLayout registerLogout = (RelativeLayout) rootView.findViewById(R.settings.log_out_layout);
		registerLogout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ReusableUtil.showLogoutDialog(getActivity());
			}
		});
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only delegates to the superclass.
		super.onConfigurationChanged(newConfig); 
	}
	
	/**
 * Launch charge mobile fee confirmation popup message
 */
private void launchChargeMobileFeeMessage(final String setting_item_feature,String msg,final Runnable onOKClickRunnable){
			// Message dialog
			String title = getActivity().getString(R.string.app_name) + " " + getActivity().getString(R.string.update) + " "+ getString(R.string.warning);
			// The title joins the app name, "update" and "warning" strings; the OK button writes
			// true under the key passed in.
			AlertDialog dialog = ReusableUtil.createMsgDialogWithTitle2Button(getActivity(), msg, title, getActivity().getString(R.string.ok),
						 // On OK clicked
						 new DialogInterface.OnClickListener()
						 {
							 @Override
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 editor.putBoolean(setting_item_feature, true);
								 editor.commit();
								 dialog.dismiss();
								 // The image updated is always the auto-update switch, whatever
								 // key was written, then onOKClickRunnable is posted to run after
								 // this click returns.
								 setSwitchBtn(true, R.settings.auto_update_switch);
								 new Handler().post(onOKClickRunnable);
							 }
						 }
						 ,
						 // Button 2
						getActivity().getString(R.string.cancel),
						// On button 2 clicked
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								// Cancel, and back via the cancel listener below, only dismiss, so
								// the stored value and switch stay unchanged.
								dialog.dismiss();
							}
						}
					);
			// On cancel
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
				}
			});			
			dialog.show();		
	}
	
	
	
	// Showing  dialog
	private void showDeviceTimeoutDialog()
	{
		
		 // Single-choice list of auto power-off times for the dongle.
		 AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
		 builderSingle.setIcon(R.drawable.ic_launcher_qmanager_72);
		 builderSingle.setTitle(getString(R.string.select_one));
		 
		 final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
		 		activity,
		            android.R.layout.select_dialog_singlechoice);
		 
		 // One row per PowerControlManager.Value in enum order, labelled with its string plus the
		 // minutes suffix, so list positions match enum ordinals.
		 for(int i=0;i<PowerControlManager.Value.values().length;i++)
		 {
			 String itemString =  PowerControlManager.Value.values()[i].getStr();
				itemString += getString(R.string.minutes);
				arrayAdapter.add(itemString);
		 }
		 builderSingle.setNegativeButton(getString(R.string.cancel),
		            new DialogInterface.OnClickListener() {
		 
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                    dialog.dismiss();
		                }
		            });
		 
		 // The stored selection index preselects the matching row.
		 int current =PowerControlManager.GetSelectIndex(activity);
		 builderSingle.setSingleChoiceItems(arrayAdapter, current, new DialogInterface.OnClickListener()
		 		{
		                @Override
		                public void onClick(DialogInterface dialog, int which)
		                {
		                	// Tapping a row saves the value at that position and closes the dialog
		                	// at once; there is no separate confirm step.
		                	for(int i=0;i<PowerControlManager.Value.values().length;i++)
		                	{
								if(which==i){
			                		PowerControlManager.Save(activity, PowerControlManager.Value.values()[i]);
									break;
								}
		                	}
			                dialog.dismiss();
		                }
		            });
		 builderSingle.show();
	}
	// Showing  dialog
	private void showAuthenticationTimeoutDialog()
	{
		// Builds labels by position: indices 0 to 2 get the seconds suffix, index 3 the minutes
		// suffix, and any later index shows the customize string.
		ArrayList<String> items = new ArrayList<String>();

		for(int i = 0;i<AuthTimeoutManager.Value.values().length;i++)
		{
			String itemString =  AuthTimeoutManager.Value.values()[i].getStr();
			// When the user-defined entry is the current choice, its stored seconds are appended,
			// e.g. " 45 seconds".
			if(i==AuthTimeoutManager.Value.mUser.getIndex()){
				boolean isUserDefined =AuthTimeoutManager.getInstance( getActivity()).getSelectIndex() == AuthTimeoutManager.Value.mUser.getIndex();
				if(isUserDefined)
				{
					itemString +=  " " +  AuthTimeoutManager.getInstance(getActivity()).getSelectDelaySeconds() + " " + getString(R.string.seconds);			
				}
			}
			// With five values this yields three seconds labels, one minutes label and one
			// customize row.
			if(i<3){
				itemString += getString(R.string.seconds);
				items.add(itemString);
			}
			else{
				if(i==3)
				{
					itemString += getString(R.string.minutes);
					items.add(itemString);
				}
				else
					items.add(getString(R.string.customize));
			}
		}
		
        DialogInterface.OnClickListener closeListener=new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
		// The currently saved index is passed to the list so that row appears selected.
		final int current =AuthTimeoutManager.getInstance( getActivity()).getSelectIndex();
		View.OnClickListener itemListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row's tag holds its position as a string; parsing it gives the index
				// compared with the enum positions below.
				final int which=Integer.parseInt((String) v.getTag());
				final boolean isUserDefined = which== AuthTimeoutManager.Value.mUser.getIndex();
				// A fixed value is saved straight away, while the user-defined row opens the
				// custom seconds dialog instead.
				if(!isUserDefined) {
					// Because user is not user defined, save the selection directly.
					for(int i = 0; i< AuthTimeoutManager.Value.values().length; i++) {
						if(which==i){
							AuthTimeoutManager.getInstance(getActivity()).save( AuthTimeoutManager.Value.values()[i]);
							break;
						}
					}
				}
				else {
					// Because user is user defined.
					showUserDefinedAuthenticationTimeoutDialog();
				}
			}
		};
        AlertDialog builderSingle = ReusableUtil.createCustomListDialog1Button(
        		getActivity(), getString(R.string.select_one),
        		items.toArray(new String[items.size()])
        		, current, itemListener,
        		getString(R.string.cancel), closeListener);
        builderSingle.show(); 
	}
	
	/**
	 * Dialog for a custom timeout in seconds: Save parses the field and stores it through
	 * saveUserDefined, and Cancel returns to the timeout list.
	 */
	private void showUserDefinedAuthenticationTimeoutDialog()
	{
        final View user_defined_auth = activity.getLayoutInflater().inflate(R.layout.user_defined_auth_dialog, null);
        final EditText inputName=(EditText)user_defined_auth.findViewById(R.user_defined_auth_dialog.delay_edit);
        final AlertDialog alert= ReusableUtil.createCustomDialog2Button(activity, getString(R.string.customize), user_defined_auth,
        		getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	AuthTimeoutManager.getInstance(getActivity()).saveUserDefined(Integer.parseInt(inputName.getText().toString()));
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                showAuthenticationTimeoutDialog();
            }
        });
		inputName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 ReusableUtil.showkeyBoard(alert.getOwnerActivity(), inputName);
			}
		});
        // At most three digits, numeric keyboard; together with the watcher below, the accepted
        // range is 10 to 999.
        inputName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
        inputName.setInputType(InputType.TYPE_CLASS_NUMBER); 
        // Enables the OK button only for 10..999: "5" disables it, "120" enables it, and empty
        // text fails parsing and also disables it.
        inputName.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
				 try {
					int inputSeconds = Integer.parseInt(s.toString());
					 if (inputSeconds >= 10 && inputSeconds <= 999) {
						 
						 // The isShowing check matters because setText below runs before show(),
						 // when the dialog's button is not yet available.
						 if(alert != null && alert.isShowing()) {
							 alert.findViewById(R.id.dialog_button_ok).setEnabled(true);
						 }
					 } else {
						 if(alert != null && alert.isShowing()) {
							 alert.findViewById(R.id.dialog_button_ok).setEnabled(false);
						 }
					 }
				 } catch (Exception e) {
					 if(alert != null && alert.isShowing()) {
						 alert.findViewById(R.id.dialog_button_ok).setEnabled(false);
					 }
				 }
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
		
			}
		});
        
		// Prefills the field with the saved custom seconds if user-defined is active, otherwise
		// with "10", the lowest accepted value.
		boolean isUserDefined = AuthTimeoutManager.getInstance( getActivity()).getSelectIndex() == AuthTimeoutManager.Value.mUser.getIndex();
		if(isUserDefined)
		{
			String secondsString = String.valueOf(AuthTimeoutManager.getInstance(getActivity()).getSelectDelaySeconds());
			inputName.setText(secondsString);
		}else{
			inputName.setText("10");
		}
		alert.show();
	}
	
	/**
	 * Non-cancelable information dialog that can be closed only with its Close button.
	 */
	private void showTipsFinishDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher_qmanager_72);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.your_system_is_already_protected_string).setCancelable(false);
		builder.setPositiveButton(getActivity().getString(R.string.close), new DialogInterface.OnClickListener() 
		{
					@Override
					public void onClick(final DialogInterface dialog, int id) 
					{
						dialog.dismiss();
					}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Observer callback from BroadcastReceiveHandler; the argument is cast to Intent and
	 * dispatched on its action string.
	 */
	@Override
	public void update(Object arg)
	{
		Intent intent = (Intent) arg;
		String action = intent.getAction();
		ReusableUtil.Log(FRAGMENT_TAG, "action = " + action);
		// On back, the list is re-enabled and restored to full opacity if present, and both
		// verification fragments are removed from the host activity.
		if (action.equals("ACTION_BACK_PRESSED"))
		{
					if (listView != null) {
						listView.setEnabled(true);
						listView.setAlpha(1f);
					}
					ReusableUtil.RemoveFragment(((QPlatformActivity) activity), VerifyPassword.FRAGMENT_TAG);    
					ReusableUtil.RemoveFragment(((QPlatformActivity) activity), VerifyBralaRoFingerprint.FRAGMENT_TAG);   
				
		}
		else if (action.equals("ACTION_GOT_PERMISSION"))
		{
			// A permission grant rebuilds all rows so their state reflects it.
			updateSettingsList();
		}
		// A separate if, not else-if, so this action is checked regardless of the branches above;
		// it clears all fragments and reopens the Setting page only when the password flow was
		// active.
		if(action.equals("ACTION_PASSWORD_ERROER_MORE_THAN_10_TIMES"))
		{
			if(directToActivity==directEnum.password){
				ReusableUtil.RemoveAllFragment(activity);
				SwitchPage.switchPage(activity, SwitchPage.Page.Setting);
				directToActivity=directEnum.none;
			}
		}
	}

	/**
	 * Rebuilds the list on every intent it receives; it is registered only for the debug-mode
	 * action.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updateSettingsList();
			}
	};
	/**
	 * Which verification flow this screen was directing to; none is the idle value set on view
	 * destruction.
	 */
	private enum directEnum{
		password,
		bind,
		none
	}
}
