/*
 * Shows nine background pictures and starts a new picture-lock setting from the one tapped. A
 * picture tap stores its drawable id in a new PicLockSettingData. It then puts that object in a
 * new Bundle under "PicLockSettingData" and switches to the number-selection page, which reads it
 * back from its arguments. Cancel switches to the CancelBack page instead.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bralaro.qplatform.R;

import utils.PicLockSettingData;
import utils.SwitchPage;

public class EnrolPicLockSelectPic extends Fragment implements View.OnClickListener{

	private Activity activity;
	private View rootView;
	private ImageButton cancel;
    private ImageView img1, img2, img3, img4, img5, img6, img7, img8, img9;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
    	    	
    	rootView = inflater.inflate(R.layout.enrol_piclock_selectpic, container, false);
    	img1 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img1);
    	img2 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img2);
    	img3 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img3);
    	img4 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img4);
    	img5 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img5);
    	img6 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img6);
    	img7 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img7);
    	img8 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img8);
    	img9 = (ImageView) rootView.findViewById(R.enrol_piclock_selectpic.img9);
    	cancel = (ImageButton)rootView.findViewById(R.enrol_piclock_selectpic.cancelbtn);
    	setOnclickListner();
    	return rootView;
		
	}

	/**
	 * Must run after the views are found in onCreateView, since it uses every image field and the
	 * cancel button.
	 */
	private void setOnclickListner()
    {
    	img1.setOnClickListener(this);
    	img2.setOnClickListener(this);
    	img3.setOnClickListener(this);
    	img4.setOnClickListener(this);
    	img5.setOnClickListener(this);
    	img6.setOnClickListener(this);
    	img7.setOnClickListener(this);
    	img8.setOnClickListener(this);
    	img9.setOnClickListener(this);
    	cancel.setOnClickListener(this);
    }
	@Override
	public void onClick(View v ) {
		if(v == null)
    		return ;
		
		// A new bundle and data object are built on every tap, so no earlier choice carries into
		// the next page.
		Bundle b = new Bundle();
		PicLockSettingData data = new PicLockSettingData();
		
		if(v == cancel) //cancel button
    	{
    		SwitchPage.switchPage(activity, SwitchPage.Page.CancelBack);
    	}
		else
		{
			// Each imgN maps to drawable bio_photo_bkgd_0N; e.g. img4 stores bio_photo_bkgd_04.
			if(v == img1) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_01);
    		}
			else if(v == img2) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_02);
    		}
			else if(v == img3) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_03);
    		}
			else if(v == img4) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_04);
    		}
			else if(v == img5) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_05);
    		}
			else if(v == img6) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_06);
    		}
			else if(v == img7) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_07);
    		}
			else if(v == img8) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_08);
    		}
			else if(v == img9) //picture button
    		{
    			data.setPic(R.drawable.bio_photo_bkgd_09);
    		}
			// This key must match the one EnrolPicLockSelectNum.onCreate reads.
			b.putSerializable("PicLockSettingData",data);
			SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPicLockSelectNum,b);
		}
	}

}
