/*
 * Wraps an EditText and an optional clear button in one LinearLayout row, configured from the
 * QEditText styled attributes. initViews reads the hint, hint colour, text size, clear-button
 * drawable and whether the button exists, then adds the field and, if the button is enabled, the
 * button after it. While the field has focus its hint is blanked; every text change restarts the
 * AuthTimeoutManager timer. setReallyEnabled can pin the enabled state that setEnabled passes to
 * the row and its children.
 */
package com.bralaro.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.bralaro.manager.AuthTimeoutManager;
import com.bralaro.qplatform.R;

import utils.ReusableUtil;

public class QEditText extends LinearLayout {

	protected EditText editText;
	protected ImageButton clearTextButton;
	private String hintText;
	/**
	 * Read from the XML attribute; when false, no clear button is created and gaining focus does
	 * not call showkeyBoard.
	 */
	private boolean enableButton = true;
	private int textsize = 18;
	/**
	 * 0 lets setEnabled follow its argument, 1 forces enabled, and any other value forces
	 * disabled.
	 */
	private int enable_flag = 0;

	public QEditText(Context context) {
		super(context);
		initViews(context, null);
		
	}

	public QEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public void addTextChangedListener(TextWatcher watcher)
	{
		editText.addTextChangedListener(watcher);
	}
	
	public QEditText(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs);
		initViews(context, attrs);
	}

	private void initViews(final Context context, AttributeSet attrs) {
		// Stays null when the view is built from code, and the default hint colour is then
		// applied.
		Integer hintTextColor = null;
		int clearButton = R.drawable.but_entrybox_clear;

		if (attrs != null) {
			TypedArray styles =  context.getTheme().obtainStyledAttributes(attrs,R.styleable.QEditText, 0, 0);
			
			// indices into R.styleable.QEditText
			try {
		      hintText = styles.getString(0);
		      // These defaults match the values used without attrs, so a missing attribute behaves
		      // the same as construction from code.
		      hintTextColor = styles.getInteger(2,getResources().getColor(R.color.login_edittext_hint));
		      clearButton = styles.getResourceId(4,R.drawable.but_entrybox_clear);
		      enableButton = styles.getBoolean(3,true);
		      textsize = styles.getInteger(1, 18);
			} finally {
				// Placed in a finally block so the TypedArray is recycled even if a read throws.
				styles.recycle();
			}
		}

		final float density = getResources().getDisplayMetrics().density;

		editText = new EditText(context);
		// WRAP_CONTENT with weight 1 lets the field take the width left after the fixed-size
		// button and its margins.
		LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
		paramsText.setMargins(0, 0, 0, 0);
		paramsText.gravity = Gravity.CENTER_VERTICAL;		
		editText.setLayoutParams(paramsText);
		// This padding is 30 raw pixels, not scaled by density, unlike the 24 dp minimum width
		// below.
		editText.setPadding(30,0,0,0);
		editText.setSingleLine(true);
		editText.setHorizontallyScrolling(true);
		editText.setGravity(Gravity.FILL_VERTICAL | Gravity.LEFT);
		editText.setBackgroundColor(Color.TRANSPARENT);
		editText.setHint(hintText);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,textsize);
		editText.setTextColor(getResources().getColor(R.color.login_edittext));
		editText.setHintTextColor(hintTextColor != null ? hintTextColor : getResources().getColor(R.color.login_edittext_hint));
		// Converts 24 dp to pixels; at density 2 that is 48 px.
		editText.setMinWidth((int)(24 * density));
		addView(editText);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is blanked while the field has focus and restored from hintText on
				// blur, so a setHint made directly on the inner field is overwritten at the next
				// focus loss.
				if (hasFocus) {
					editText.setHint("");
					if (enableButton)
						ReusableUtil.showkeyBoard(context, editText);
				} else {
					editText.setHint(hintText); 
				}
			}
		});
		
		editText.addTextChangedListener( new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Fires for every change, whether typed or set by setInputText or the clear
            	// button, so each one restarts the timer.
            	AuthTimeoutManager.getInstance(context).resetTimerMethod();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
       });
		
		// Without the button, clearTextButton stays null, which setEnabled checks for.
		if(enableButton){
	        clearTextButton = new ImageButton(context);
			int side_length = (int)getResources().getDimension(R.dimen.qedit_button_side_length);
			int left = (int)getResources().getDimension(R.dimen.qedit_button_margin_left);
			int right = (int)getResources().getDimension(R.dimen.qedit_button_margin_right);
			
			LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(side_length, side_length);
			paramsButton.gravity = Gravity.CENTER_VERTICAL;
			paramsButton.setMargins(left, 0, right, 0);
			clearTextButton.setLayoutParams(paramsButton);
			clearTextButton.setBackgroundResource(clearButton);
			clearTextButton.setVisibility(View.VISIBLE);
			clearTextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editText.setText("");
				}
			});

			this.addView(clearTextButton);
		}
	}
	
	/**
	 * Only stored here and applied on the next setEnabled call; for example, flag 1 followed by
	 * setEnabled(false) leaves the row and its children enabled.
	 */
	public void setReallyEnabled(int flag){
		enable_flag = flag;
	}
	
	@Override
	public void setEnabled(boolean flag){
		if(enable_flag == 0){
			super.setEnabled(flag);
		}else{
			if(enable_flag == 1){
				super.setEnabled(true);
			}else{
				super.setEnabled(false);
			}
		}
		// The row's own state does not reach its children, which take the input.
		editText.setEnabled(isEnabled());
		if (clearTextButton != null)
			clearTextButton.setEnabled(isEnabled());
	}
	
	public void setInputType(int inputtype)
	{
		editText.setInputType(inputtype);
	}
	
	public String getInputText()
	{
		return editText.getText().toString();
	}
	
	public void setInputText(String text)
	{
		editText.setText(text);
	}

	public void setInputTextColor(int color)
	{
		editText.setTextColor(color);
	}
	
	public EditText getEditText() {
		return editText;
	}
	
	public void setHintTextColor(int color)
	{
		editText.setHintTextColor(color);
	}
}
