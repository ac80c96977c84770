/*
 * Shows the registration progress strip with one step highlighted. The caller picks the step
 * through init, using one of the five step constants, before the view is created. onCreateView
 * then inflates the layout and swaps in the highlighted drawable for that step's image.
 */
package com.bralaro.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralaro.qplatform.R;

import utils.ReusableUtil;

public class RegisterStepFragment extends Fragment {
	static public final String FRAGMENT_TAG = RegisterStepFragment.class.getSimpleName();
	private View rootView;
	/**
	 * If init was never called, or was given a value outside 1 to 5, enableID and enableImgID stay
	 * 0.
	 */
	private int enableID;
	private int enableImgID;
	/**
	 * The step constants run from 1 to 5 in registration order; they are public static and not
	 * final.
	 */
	static public int Mobile = 1;
	static public int SMS = 2;
	static public int Password = 3;
	static public int Fingerprint = 4;
	static public int Facial = 5;
	
	 /**
	  * init maps a step number to a view id and a drawable. For example, init(Password), where
	  * Password is 3, selects step_3 and icon_step2_3.
	  */
	 public void init(int enable){

		if(Mobile == enable){
			enableID = R.register_step.step_1;
			enableImgID = R.drawable.icon_step2_1;
		}
		else if(SMS == enable){
			enableID = R.register_step.step_2;
			enableImgID = R.drawable.icon_step2_2;
		}
		else if(Password == enable){
			enableID = R.register_step.step_3;
			enableImgID = R.drawable.icon_step2_3;
		}
		else if(Fingerprint == enable){
			enableID = R.register_step.step_4;
			enableImgID = R.drawable.icon_step2_4;
		}
		else if(Facial == enable){
			enableID = R.register_step.step_5;
			enableImgID = R.drawable.icon_step2_5;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.register_step, container, false);
		ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");
		
		ImageView v = (ImageView)rootView.findViewById(enableID);
		// The null check skips the image swap when no view in the layout has the chosen id.
		if (v != null) {
			v.setImageResource(enableImgID);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ReusableUtil.Log(FRAGMENT_TAG, "onDestroyView");
	}
	
	
}
