/*
 * Displays an error message. The caller stores the text with init, and onCreateView later inflates
 * the layout, makes its background visible and shows that text.
 */
package com.bralaro.qplatform;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ErrorMsgFragment extends Fragment {
	
	public static final String FRAGMENT_TAG = ErrorMsgFragment.class.getSimpleName();
    private View rootView;
    private View background;	
    private TextView errorTextView;
    private String errorMsg;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    		super.onCreate(savedInstanceState);
    }
    
    /**
     * Must be called before the view is created; otherwise the text view receives null and stays
     * empty.
     */
    public void init(String errorMsg){
    		this.errorMsg = errorMsg;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	    rootView = inflater.inflate(R.layout.errormsg_layout, container, false);
	    background = rootView.findViewById(R.errormsg_layout.main);
	    errorTextView = (TextView) rootView.findViewById(R.errormsg_layout.errmsg);
	    show();
	    errorTextView.setText(errorMsg);
    		return rootView;
    }
    	
    private void show(){
    		background.setVisibility(View.VISIBLE);
    }
    private void hide(){
    		background.setVisibility(View.GONE);
    }
}
