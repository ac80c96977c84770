/*
 * Process-wide record of which fragment holds focus; callers set it, read it and clear it.
 */
package com.bralaro.manager;

import android.support.v4.app.Fragment;

public class FragmentFocusManager {
	
	private static FragmentFocusManager me;
	private Fragment focusFragment=null;
	
	private FragmentFocusManager(){}
	
	public static FragmentFocusManager getInstance(){
		if(me==null){
			me=new FragmentFocusManager();
		}
		return me;
	}
	
	public boolean isFocus(Fragment currentFragment){
		// With nothing set, every fragment counts as focused; otherwise fragments match by tag,
		// not by identity.
		return focusFragment==null||focusFragment.getTag().equals(currentFragment.getTag());
	}
	
	public void setFocus(Fragment currentFragment){
		this.focusFragment=currentFragment;
	}
	
	public Fragment getFocus(){
		return focusFragment;
	}
	
	public void clear(){
		this.focusFragment=null;
	}

}
