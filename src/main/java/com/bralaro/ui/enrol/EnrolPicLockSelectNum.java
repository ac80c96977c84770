/*
 * Lets the user pick one digit, 0 to 9, over the picture chosen on the previous enrolment step.
 * onCreate reads a PicLockSettingData from the fragment arguments, and onCreateView shows its
 * picture and wires ten number buttons, a next button and a cancel button. setScale resizes the
 * buttons once the number area has been laid out. A tap on a number stores that digit in the data
 * object, moves a circle mask over the tapped button and makes the next button visible. The next
 * button forwards the arguments bundle to the check page.
 */
package com.bralaro.ui.enrol;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralaro.qplatform.R;
import com.bralaro.ui.component.CircleImageView;

import utils.PicLockSettingData;
import utils.SwitchPage;

public class EnrolPicLockSelectNum extends Fragment implements View.OnClickListener{
	
	private Activity activity;
	private View rootView;
	private ImageButton cancel;
	private Button num0,num1,num2,num3,num4,num5,num6,num7,num8,num9,nextButton;
	private RelativeLayout decide_area,number_area;
	private ImageView show_pic;
	private CircleImageView maskcircleview;
    /**
     * Picture and digit choice for this enrolment; it is read in onCreate, so onCreate must run
     * before onCreateView, which calls data.getPic().
     */
    private PicLockSettingData data;
    /**
     * Arguments bundle kept so onClick can pass it on unchanged to the check page.
     */
    private Bundle bundle_data;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle_data = this.getArguments();
		// The arguments must hold a PicLockSettingData under the key "PicLockSettingData", the key
		// EnrolPicLockSelectPic writes; if it is absent, data is null and onCreateView throws at
		// data.getPic().
		data = (PicLockSettingData)bundle_data.getSerializable("PicLockSettingData");
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	activity = getActivity();
    	    	
    	rootView = inflater.inflate(R.layout.enrol_piclock_selectnum, container, false);
    	num0 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_0);
    	num1 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_1);
    	num2 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_2);
    	num3 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_3);
    	num4 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_4);
    	num5 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_5);
    	num6 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_6);
    	num7 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_7);
    	num8 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_8);
    	num9 = (Button)rootView.findViewById(R.enrol_piclock_selectnum.num_9);
    	
    	decide_area = (RelativeLayout)rootView.findViewById(R.enrol_piclock_selectnum.decide_area);
    	number_area = (RelativeLayout)rootView.findViewById(R.enrol_piclock_selectnum.number_area); 
    	nextButton = (Button)rootView.findViewById(R.enrol_piclock_selectnum.next_btn);
    	
    	show_pic = (ImageView)rootView.findViewById(R.enrol_piclock_selectnum.showpic);
    	cancel = (ImageButton)rootView.findViewById(R.enrol_piclock_selectnum.cancelbtn);
    	// The mask is built in code rather than taken from the layout, and is only attached to
    	// decide_area when a number is tapped.
    	maskcircleview = new CircleImageView(getActivity());
    	
    	
    	// getPic holds a drawable resource id, so it goes straight to setImageResource.
    	show_pic.setImageResource(data.getPic());
    	setScale();
    	setOnclickListner();
    	return rootView;
    }
    
    /**
     * Sets width and height to the same size, so every number button becomes a square.
     */
    private void setScaleButton(Button b, int size)
    {
    	ViewGroup.LayoutParams layoutParam = b.getLayoutParams();
    	layoutParam.width = size;
    	layoutParam.height = size;
    	b.setLayoutParams(layoutParam);
    }
    
    private void setScale()
    {
    	// number_area has no size until it is laid out, so the sizing waits for the first global
    	// layout pass.
    	ViewTreeObserver vto = number_area.getViewTreeObserver();
    	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	    @Override
    	    public void onGlobalLayout() {
    	        /*
    	        	0 1 2
    	        	3 4 5 
    	        	6 7 8
    	        	9
    	        */
    	    	int width_scale = number_area.getWidth()/3;
    	    	// The grid drawn above needs three columns and four rows, and the smaller cell
    	    	// size is used so the buttons fit both ways; e.g. a 900 by 1000 area gives 300 and
    	    	// 250, so every button becomes 250 by 250.
    	    	int height_scale = number_area.getHeight()/4;
    	    	int size = (width_scale > height_scale ? height_scale : width_scale);
    	    	setScaleButton(num0,size);
    	    	setScaleButton(num1,size);
    	    	setScaleButton(num2,size);
    	    	setScaleButton(num3,size);
    	    	setScaleButton(num4,size);
    	    	setScaleButton(num5,size);
    	    	setScaleButton(num6,size);
    	    	setScaleButton(num7,size);
    	    	setScaleButton(num8,size);
    	    	setScaleButton(num9,size);
        	    		    	
    	        ViewTreeObserver obs = number_area.getViewTreeObserver();
    	        // Removing the listener makes the resize happen once; setLayoutParams requests
    	        // another layout, which would otherwise call this listener again.
    	        obs.removeGlobalOnLayoutListener(this);
    	    }
    	});
    }
    
    
    private void setOnclickListner()
    {
    	num0.setOnClickListener(this);
    	num1.setOnClickListener(this);
    	num2.setOnClickListener(this);
    	num3.setOnClickListener(this);
    	num4.setOnClickListener(this);
    	num5.setOnClickListener(this);
    	num6.setOnClickListener(this);
    	num7.setOnClickListener(this);
    	num8.setOnClickListener(this);
    	num9.setOnClickListener(this);
    	nextButton.setOnClickListener(this);
    	cancel.setOnClickListener(this);
    }
    /**
     * Any non-null view other than cancel or next is handled as a number tap, and a later number
     * tap overwrites the digit stored by an earlier one.
     */
    @Override
    public void onClick(View v)
    {
    	if(v == null)
    		return ;
    	
    	else if(v == cancel) //cancel button
    	{
    		SwitchPage.switchPage(activity, SwitchPage.Page.CancelBack);
    	}
    	else if(v == nextButton) 
    	{
    		// move to next step
    		SwitchPage.switchPage(activity, SwitchPage.Page.EnrolPicLockCheck, bundle_data);
    	}
    	else //number button
    	{
    		/* set data */
    		
    		if(v == num0) //number button
    		{
    			data.setNum(0);
    		}
    		else if(v == num1) //number button
    		{
    			data.setNum(1);
    		}
    		else if(v == num2) //number button
    		{
    			data.setNum(2);
    		}
    		else if(v == num3) //number button
    		{
    			data.setNum(3);
    		}
    		else if(v == num4) //number button
    		{
    			data.setNum(4);
    		}
    		else if(v == num5) //number button
    		{
    			data.setNum(5);
    		}
    		else if(v == num6) //number button
    		{
    			data.setNum(6);
    		}	
    		else if(v == num7) //number button
    		{
    			data.setNum(7);
    		}
    		else if(v == num8) //number button
    		{
    			data.setNum(8);
    		}
    		else if(v == num9) //number button
    		{
    			data.setNum(9);
    		}
    		
    		
    		/* set display */
    		// set mask pattern
    		decide_area.removeView(maskcircleview);
    		// The mask is detached first because addView fails on a view that still has a parent
    		// from an earlier tap; setCircle gets the tapped button's offset inside decide_area
    		// and its width.
    		maskcircleview.setCircle(getRelativeLeft(v,decide_area), getRelativeTop(v,decide_area), v.getWidth());
    		// MATCH_PARENT makes the mask cover all of decide_area, so the circle coordinates are
    		// in decide_area's space.
    		maskcircleview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		decide_area.addView(maskcircleview);
    		
    		// set button show
    		nextButton.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /* get x,y(relative view position)*/
    private int getRelativeLeft(View myView, View ParentView) {
        // Sums getLeft up the parent chain until it reaches the direct child of ParentView, so
        // ParentView must be an ancestor of myView; e.g. a button at 20 inside number_area at 40
        // inside decide_area gives 60.
        if (myView.getParent() == ParentView)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent(),ParentView);
    }
    private int getRelativeTop(View myView, View ParentView) {
        // Same walk as getRelativeLeft, using getTop for the vertical offset.
        if (myView.getParent() == ParentView)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent(),ParentView);
    }

}
