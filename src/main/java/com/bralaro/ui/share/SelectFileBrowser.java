/*
 * A dialog that lets the user browse external storage and pick files, with a strip of tappable
 * folder names above the list that acts as a breadcrumb trail. History holds absolute directory
 * paths and PathList holds the matching breadcrumb views, kept index-aligned: entering a directory
 * appends to both, and MoveTo cuts both back to one index and reloads the list there. OK hands
 * FileList.Finish() to the callback passed to the constructor, then dismisses. With multi-select
 * off, checking one row unchecks the other visible rows.
 */
package com.bralaro.ui.share;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralaro.qplatform.R;
import com.bralaro.ui.component.FileBrowserListView;
import com.bralaro.ui.component.IBrowserItemCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectFileBrowser extends DialogFragment implements IBrowserItemCallBack{
	private FileBrowserListView FileList;
	private Activity activity;
	private IBrowserItemCallBack iCallBack;
	/**
	 * Entry i is the crumb for History entry i; MoveTo uses this list's size as the end index for
	 * both lists, so they must grow and shrink together.
	 */
	private List<TextView> PathList = new ArrayList<TextView>();
	private LinearLayout PathListLayout;
	private List<String> History = new ArrayList<String>();
	public static List<String> selected_content;
	public View ShareInputView;
	/**
	 * A dialog built with this constructor has no callback, so OK only dismisses and reports
	 * nothing.
	 */
	public SelectFileBrowser(){
	}
	public SelectFileBrowser(IBrowserItemCallBack ICallBack){
		iCallBack = ICallBack;
	}
	 @Override  
     public View onCreateView(LayoutInflater inflater, ViewGroup container,  
             Bundle savedInstanceState) {
		 ShareInputView = inflater.inflate(R.layout.file_browser, container, false);
		 ShareInputView.setBackgroundColor(Color.rgb(224, 224, 224));
		 //Init path list.
		 PathListLayout = (LinearLayout)ShareInputView.findViewById(R.share_input_file_select.path_list);
		 
		 //Init path listview
		 FileList = (FileBrowserListView)ShareInputView.findViewById(R.share_input_file_select.file_browser_listview);
		 // The list reports item clicks, checkbox changes and its finish result back to this
		 // dialog.
		 FileList.setCallBack(this);
		 FileList.IgnoreDirectory = true;
		 // Single selection is enforced here by OnCheckBoxChange, not by the list.
		 FileList.IsMultiSelect = false;
		 ButtonEventBinding();
		 //Init path
		 String path = Environment.getExternalStorageDirectory().toString();
		 File file = new File(path);
		 // If external storage is missing, nothing is loaded and History stays empty, so Back
		 // returns false.
		 if (file.exists() && file.isDirectory()){
			 FileList.initialize(path);
			 History.add(path);
			 PathListAdd(file.getName());
		 }
         return ShareInputView;
     }
	 
	 @Override    
	 public void onCreate(Bundle savedInstanceState) {    
	     super.onCreate(savedInstanceState);  
	     // onCreate runs before onCreateView, so activity is set before PathListAdd needs its
	     // context.
	     activity = getActivity();
	     setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);    
	 }  
	 
	 private void PathListAdd(String Name) {
		//Define parameter of the path text.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(1, 2, 1, 2);
		
		//Create new path text.
		TextView text = new TextView(activity.getApplicationContext());
		//Set style of the path text.
        text.setBackgroundColor(Color.rgb(127, 192, 225));
        text.setText(Name);
        text.setTextColor(Color.rgb(145, 113, 67));
        text.setPadding(50, 0, 50, 0);
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(params);
        
        //Bind onclick event of path text.
        text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView text = (TextView)v;
				for (int i=0; i<PathList.size(); i++){
					// Crumbs are matched by identity. Tapping the last crumb, the current
					// directory, does nothing.
					if (PathList.get(i) == text){
						if (i != PathList.size() - 1){
							MoveTo(i);
						}
						break;
					}
				}
			}
        });
        
		//Add the path text.
		PathList.add(text);
		PathListLayout.addView(text);
		//Scroll to end.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				endScrollBar();
			}
		}, 800L);
	}
	 private void endScrollBar(){
		HorizontalScrollView ScrollBar = (HorizontalScrollView)ShareInputView.findViewById(R.share_input_file_select.path_list_scroll);
		ScrollBar.fullScroll(View.FOCUS_RIGHT);
	 }
	 
	 private void ButtonEventBinding(){
		 Button btn_cancel = (Button)ShareInputView.findViewById(R.share_input_file_select.button_cancel);
		 Button btn_ok = (Button)ShareInputView.findViewById(R.share_input_file_select.button_ok);
		 btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		 btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 if (iCallBack != null)
					 	iCallBack.OnFinished(FileList.Finish());
					 dismiss();
				}
			});
		 
		 
		 ImageButton titlebar = (ImageButton)ShareInputView.findViewById(R.share_input_file_select.titlebar_back);
		 titlebar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
	 }
	 
	 /**
	  * Goes up one level by moving to the second-to-last entry. For example, with History [root,
	  * A, B], MoveTo(1) leaves [root, A]. With only the root, nothing happens and false is
	  * returned.
	  */
	 public boolean Back(){
		boolean IsBack = false;
		if (History.size() >= 2){
			IsBack = true;
			MoveTo(History.size() - 2);
		}
		return IsBack;
	 }
	 
	 /**
	  * For example, point 1 with 4 crumbs hides crumbs 2 and 3, removes entries 2 to 3 from both
	  * lists, and reloads the list at History[1]. Hidden crumbs stay children of PathListLayout,
	  * set to GONE rather than removed.
	  */
	 public void MoveTo(int point){
		int start = point + 1;
		int end = PathList.size();
		String Path = History.get(point);
		for (int i=start; i<end; i++){
			PathList.get(i).setVisibility(View.GONE);
		}
		History.subList(start, end).clear();
		PathList.subList(start, end).clear();
		FileList.initialize(Path);
	}
	@Override
	public void OnItemClick(boolean IsDirectory, String ItemPath, String ItemName) {
		// Only directory clicks extend the trail; file clicks leave it unchanged.
		if (IsDirectory){
			History.add(ItemPath);
			PathListAdd(ItemName);
		}
	}
	@Override
	public void OnCheckBoxChange(boolean IsChecked, String ItemPath, String ItemName) {
		// Only currently visible rows (getChildCount) are checked. Each row whose name differs
		// from the checked item is unchecked, so rows with the same name stay checked.
		if (!FileList.IsMultiSelect && IsChecked){
			int count = FileList.getChildCount();
			for (int i=0; i<count; i++){
				TextView text = (TextView)FileList.getChildAt(i).findViewById(R.file_select_item.target_name);
				if (!text.getText().equals(ItemName))
					((CheckBox)FileList.getChildAt(i).findViewById(R.file_select_item.target_checkbox)).setChecked(false);
			}
		}
	}
	@Override
	public void OnFinished(List<String> SelectedFiles) {
		if (iCallBack != null)
			iCallBack.OnFinished(SelectedFiles);
	}
	
	
}
