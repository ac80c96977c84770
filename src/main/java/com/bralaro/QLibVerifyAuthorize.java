package com.bralaro;

import com.bralaro.ui.component.BralaRoAuthItem;
import com.bralaro.ui.component.BralaRoAuthItem.AuthType;
import com.bralaro.ui.verify.VerifyAuthorize;

import java.util.ArrayList;

import utils.ReusableUtil;

/**
 * Builds the authentication choices shown to an SDK caller, narrowed by the requested device type,
 * device model and the any-device flag.
 */
class QLibVerifyAuthorize extends VerifyAuthorize 
{
	private BiometricsDeviceType _SDKDeviceType;
	private String _SDKAccountId;
	private DeviceModel _DeviceModel;
	private boolean _isSDKVerifyAnyDevice;
	
	private boolean _isSDKVerifyMulitDevice;
	private ArrayList<String> _mulitVerifyDevice;
	private ArrayList<String> _mulitVerifyDeviceMode;
	private ArrayList<String> _mulitVerifyDeviceSN;
	
	/**
	 * Set the device type, information of the device and verification flags.
	 * 
	 * @param isSDKVerifyAnyDevice boolean value to set SDK verification through any device.
	 * @param sdkDeviceType device type to distinguish SDK verification through which device.
	 * @param sdkAccountId account ID setting of SDK.
	 * @param sdkDeviceModel device models for SDK verification.
	 */
	public void setDeviceType(boolean isSDKVerifyAnyDevice, BiometricsDeviceType sdkDeviceType, String sdkAccountId, 
							  DeviceModel sdkDeviceModel, boolean isSDKVerifyMulitDevice, 
							  ArrayList<String> mulitVerifyDevice,
							  ArrayList<String> mulitVerifyDeviceMode,
							  ArrayList<String> mulitVerifyDeviceSN)
	{
		_isSDKVerifyAnyDevice = isSDKVerifyAnyDevice;
		_SDKDeviceType = sdkDeviceType;
		_SDKAccountId = sdkAccountId;
		_DeviceModel = sdkDeviceModel;
		
		_isSDKVerifyMulitDevice = isSDKVerifyMulitDevice;
		_mulitVerifyDevice = mulitVerifyDevice;
		_mulitVerifyDeviceMode = mulitVerifyDeviceMode;
		_mulitVerifyDeviceSN = mulitVerifyDeviceSN;
	}
	
	@Override
	protected void CreateItemList()
	{
		ArrayList<BralaRoAuthItem.AuthType> temp_list = new ArrayList<BralaRoAuthItem.AuthType>();
		// A null device type offers every method, the same as the any-device flag.
		if(_isSDKVerifyAnyDevice || _SDKDeviceType == null || _SDKDeviceType == BiometricsDeviceType.Passcode)
		{
			temp_list.add(AuthType.Password);
		}
		
		if(_isSDKVerifyAnyDevice || _SDKDeviceType == null || _SDKDeviceType == BiometricsDeviceType.Fingerprint)
		{
			// Samsung fingerprint is offered only on an S5, and then only for the any-device flag
			// or a Samsung model. The BralaRo reader covers every model other than Samsung.
			if((_isSDKVerifyAnyDevice || _DeviceModel == DeviceModel.Samsung) && ReusableUtil.isS5(getActivity()))
			{
				temp_list.add(AuthType.SamsungFingerprint);
			}
			
			if(_isSDKVerifyAnyDevice || _DeviceModel != DeviceModel.Samsung)
			{
				temp_list.add(AuthType.BralaRoFingerprint);
			}
		}
		
		if(_isSDKVerifyAnyDevice || _SDKDeviceType == null || _SDKDeviceType == BiometricsDeviceType.Face)
		{
			temp_list.add(AuthType.Facial);
		}
		
		if(_isSDKVerifyAnyDevice || _SDKDeviceType == null || _SDKDeviceType == BiometricsDeviceType.Voice)
		{
			temp_list.add(AuthType.Voice);
		}
		
		boolean isS5 = ReusableUtil.isS5(getActivity());
		
		BralaRoAuthItem.AuthType DefaultItem;
		if(isS5)
		{
			DefaultItem = AuthType.SamsungFingerprint;
		}
		else
		{
			DefaultItem = AuthType.BralaRoFingerprint;
		}
		
		// When no listed item's name matches getDefaultSelectAuth, DefaultItem is inserted only if
		// temp_list holds it. The insert index is items_list.size()/2 in integer division:
		// 4 other items give index 2, and 5 also give 2.
		BralaRoAuthItem.AuthType select_item = DefaultItem;
        
		for (BralaRoAuthItem.AuthType authType : temp_list)
		{
			String now = authType.toString();
			// The matching item is kept out of items_list and placed separately afterwards.
			if(now.equals(getDefaultSelectAuth(DefaultItem)))
			{
				select_item = authType;
			}
			else
			{
				if(authType == AuthType.SamsungFingerprint)
				{
					if(isS5)
					{
						items_list.add(authType);
					}
				}
				else
				{
					items_list.add(authType);
				}
			}
		}
		
		// Place the selected item in the middle of the list
		if(temp_list.contains(select_item))
		{
			items_list.add(items_list.size() / 2, select_item);
		}
	}
}
