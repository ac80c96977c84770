/*
 * Lets the user pick which installed apps are locked and turn the app-lock feature on or off.
 * Three category labels each load a different app list from PackageMonitor and rebuild a paged
 * grid of apps. The grid is sized from the measured root view, so the first build waits for the
 * first global layout pass, which simulates a click on the general label. Pages sit in a
 * ViewFlipper with one indicator dot per page, and a shared GestureDetector flips pages on
 * horizontal flings while keeping _curIndex and the lit dot in step. Tapping an app toggles its
 * lock and writes it to the "BlackList" preferences, while the switch button stores the feature
 * flag in "Settings".
 */
package com.bralaro.applock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bralaro.manager.GuideManager;
import com.bralaro.qplatform.AnimUtil;
import com.bralaro.qplatform.PackageMonitor;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import java.util.List;

import utils.ReusableUtil;

public class SettingAppLockGrid extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Simple class name, used as the log tag in onGlobalLayout.
	 */
	public static final String FRAGMENT_TAG = SettingAppLockGrid.class.getSimpleName();
	

	private View rootView;
	
	//////////////////////////////////////////////////////
	
	private int _curIndex;
	/**
	 * Holds one GridView per page; _curIndex, declared above, is the index of both the visible
	 * page and the lit dot, and it wraps around in both directions.
	 */
	private ViewFlipper _viewFlipper;
	/**
	 * Gets one dot ImageView per page, but only when there is more than one page.
	 */
	private LinearLayout _pageIndexContainer;
	
	private AppsAdapter _adapter;
	private GestureDetector _gestureDetector;
	/**
	 * Distance is in raw pixels; a minimum velocity of 0 means any nonzero horizontal velocity
	 * passes the Math.abs check.
	 */
	private static final int FLING_MIN_DISTANCE = 10;
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Set by onScroll and cleared at the end of every fling, so a fling is consumed only when a
	 * scroll came before it in the same gesture.
	 */
	private boolean _isScrolled;
	
	/**
	 * The list currently shown; each label click replaces it, and it is handed to every page
	 * adapter.
	 */
	private List<AppsModel> _appsModel;
	
	/**
	 * Maps a package name to "lock" or "unlock".
	 */
	private SharedPreferences blackListSettings;
	private SharedPreferences.Editor blackListEditor;

	private Activity activity;
	
	private TextView generalTextView ;
	private TextView recommendTextView;
	private TextView stronglyRecommendTextView;
			
	private GuideManager guideManager; 
	
	/** Control Button Switch on/off */
	private ImageButton imgEnable;
	/**
	 * Mirrors the stored AppLock flag; updateImageIcon keeps the field, the icon and the
	 * preference in sync.
	 */
	private boolean enableFeature; // = false -> not enable app lock feature
	
	private ImageView app_switch_list;
	
	private ImageView imgMore;

	/** Editor SharedPreferences */
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity=getActivity();
		// Both preference files and their editors are opened once here and reused by the click
		// handlers later.
		blackListSettings = getActivity().getSharedPreferences("BlackList", Context.MODE_PRIVATE);
		blackListEditor = blackListSettings.edit();
		
		// get editor settings
		settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		editor = settings.edit();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.ui_setting_applockgrid, container, false);
		
		_pageIndexContainer = (LinearLayout) rootView.findViewById(R.setting_applockgrid.pageIndexContainer);
        _viewFlipper = (ViewFlipper) rootView.findViewById(R.setting_applockgrid.viewFlipper);
        
        // One detector is shared by all page grids through their touch listeners.
        _gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
        	
        	@Override
        	public boolean onDown(MotionEvent e) {
        		// Returning false lets the grid keep handling the touch itself, so item taps still
        		// work.
        		return false;
        	}
        	
        	@Override
        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        		
        		// result stays true, so the return value is decided by _isScrolled alone.
        		boolean result = true;
        		
        		// A leftward swipe moves forward; for example, e1 x=300 and e2 x=200 give 100 >
        		// 10.
        		if ( (e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

        			ImageView prevImageView = (ImageView) _pageIndexContainer.getChildAt(_curIndex);
        			prevImageView.setImageResource(R.drawable.app_lock_paging_2_normal);
                    
        			// Forward wrap: with 3 dots at index 2, the increment gives 3, and 3 % 3 = 0.
        			_curIndex = ++_curIndex % _pageIndexContainer.getChildCount();
                    
                    ImageView imageView = (ImageView) _pageIndexContainer.getChildAt(_curIndex);
                    imageView.setImageResource(R.drawable.app_lock_paging_normal);
                    
                    _viewFlipper.setInAnimation(AnimUtil.inFromRightAnimation());
                    _viewFlipper.setOutAnimation(AnimUtil.outToLeftAnimation());
                    _viewFlipper.showNext();
                    
        		} else if ( (e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {

        			ImageView prevImageView = (ImageView) _pageIndexContainer.getChildAt(_curIndex);
        			prevImageView.setImageResource(R.drawable.app_lock_paging_2_normal);

        			// Backward wrap: with 3 dots, index 0 becomes -1 and is reset to 2.
        			if (--_curIndex < 0){
        				_curIndex = _pageIndexContainer.getChildCount() - 1;
        			}

        			ImageView imageView = (ImageView) _pageIndexContainer.getChildAt(_curIndex);
        			imageView.setImageResource(R.drawable.app_lock_paging_normal);
        			
        			_viewFlipper.setInAnimation(AnimUtil.inFromLeftAnimation());
        			_viewFlipper.setOutAnimation(AnimUtil.outToRightAnimation());
        			_viewFlipper.showPrevious();
        			
        		}
        		
        		// Consume the fling only after a scroll; reset the scroll flag either way.
        		try {
        			// finally runs after the return value is computed, so the flag read is the one
        			// set during this gesture.
        			return _isScrolled && result;
        		} finally {
        			_isScrolled = false;
        		}
        		
        	}
        	
        	@Override
        	public void onLongPress(MotionEvent e) {
        	}
        	
        	@Override
        	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        		// Returns false so the grid still scrolls normally; the flag only affects what
        		// onFling returns.
        		_isScrolled = true;
        		return false;
        	}
        	
        	@Override
        	public void onShowPress(MotionEvent e) {
        	}
        	
        	@Override
        	public boolean onSingleTapUp(MotionEvent e) {
        		return false;
        	}
        });
        
         
       
        generalTextView = (TextView)rootView.findViewById(R.setting_applockgrid.generalTextView);
        recommendTextView = (TextView)rootView.findViewById(R.setting_applockgrid.recommendTextView);
        stronglyRecommendTextView = (TextView)rootView.findViewById(R.setting_applockgrid.stronglyRecommendTextView);
        
        // Style of General TextView.
        generalTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected label gets the darker orange and the other two the lighter shade,
				// the same pattern as in the other two handlers.
				generalTextView.setTextColor(Color.rgb(229, 139, 57));
				recommendTextView.setTextColor(Color.rgb(234, 186, 139));				
				stronglyRecommendTextView.setTextColor(Color.rgb(234, 186, 139));
				// initGridView rebuilds every page from this list and resets to page 0.
				_appsModel = PackageMonitor.getInstance(getActivity())._generalAppsModel;
				initGridView();
			}
        });
        
        // Style of Recommend TextView.
        recommendTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalTextView.setTextColor(Color.rgb(234, 186, 139));
				recommendTextView.setTextColor(Color.rgb(229, 139, 57));
				stronglyRecommendTextView.setTextColor(Color.rgb(234, 186, 139));
				
				_appsModel = PackageMonitor.getInstance(getActivity())._recommendAppsModel;
				initGridView();
			}
        });
        
        // Style of StronglyRecommend TextView.
        stronglyRecommendTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generalTextView.setTextColor(Color.rgb(234, 186, 139));
				recommendTextView.setTextColor(Color.rgb(234, 186, 139));
				stronglyRecommendTextView.setTextColor(Color.rgb(229, 139, 57));
				
				getView();
				_appsModel = PackageMonitor.getInstance(getActivity())._stronglyRecommendAppsModel;
				initGridView();
			}
        });
  
        
        // R.setting_applockgrid.switchenable
        imgEnable = (ImageButton)rootView.findViewById(R.setting_applockgrid.switchenable);
        // Defaults to off when the flag has never been stored.
        enableFeature = settings.getBoolean(QConfig.QFeature.AppLock, false);
        // updateImageIcon also commits the value, so opening the screen writes the current flag
        // back.
        updateImageIcon(enableFeature);
        
        ImageView backImageView = (ImageView) rootView.findViewById(R.setting_applockgrid.backkeytitle);
        ReusableUtil.setTitleTouchListener(getActivity(), backImageView,
				R.drawable.but_home_securelock_titlebar_normal, 
				R.drawable.but_home_securelock_titlebar_pressed);
        
        imgEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles against the field; updateImageIcon then updates the field, the icon and
				// the stored preference together.
				updateImageIcon(!enableFeature);
			}
		});
        
        return rootView;
	}
	
	private void updateImageIcon(boolean _enableFeature){
    	
    	enableFeature = _enableFeature; 
    	if(enableFeature){
    		// == true -> enable app lock
        	imgEnable.setImageResource(R.drawable.app_lock_on_but); // background image is enable 
    	} else {
    		// == false -> not enable app lock 
        	imgEnable.setImageResource(R.drawable.app_lock_off_but); // background image is disable
    	}
    	
    	// commit writes synchronously, so the flag is stored before the handler returns.
    	editor.putBoolean(QConfig.QFeature.AppLock, enableFeature).commit(); // Update settings preferences
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// getItemAtPosition returns the adapter's item for that position, cast to AppsModel.
		AppsModel appsModel = (AppsModel) parent.getItemAtPosition(position);
		
		// The in-memory flag is flipped first, so the stored status and the toast both follow the
		// new state.
		appsModel._isLocked = !appsModel._isLocked;
		String status = appsModel._isLocked ? "lock" : "unlock";
		blackListEditor.putString(appsModel.getPackage_Name(), status).commit();
		if(appsModel._isLocked){
			ReusableUtil.ToastAlways(getActivity(), getActivity().getString(R.string.is_locked));
		}else{
			ReusableUtil.ToastAlways(getActivity(), getActivity().getString(R.string.is_unlocked));
		}
		BaseAdapter adapter = (BaseAdapter) parent.getAdapter();	
		// Redraws only this page's grid so the tapped item shows its new state.
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onPause() {
		// Hides any open keyboard before the fragment pauses.
		ReusableUtil.hideKeyBoard(activity);
		super.onPause();
	}

	private void initGridView() {
		
		// getWidth is 0 before layout, which is why the first call waits for onGlobalLayout; the
		// height is the window root's height minus a fixed 300 px.
		int width = rootView.getWidth();
		int height = rootView.getRootView().getHeight() - 300;
		
		_curIndex = 0;
		
		float density = getResources().getDisplayMetrics().density;
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		
		// Example with density 2, scaledDensity 2, width 720 and root height 1280: columns =
		// 720/140 → 5, rows = (980-40)/(140+30+4) → 5, so 25 items per page, and 60 apps give
		// ceil(2.4) = 3 pages.
		int numColumns = (int) (width / (70 * density));
		int numRows = (int) ((height - 20 * density) / (70 * density + 15 * scaledDensity + 2 * density));
		int itemCount = numRows * numColumns;
		// When itemCount is 0, for instance before layout, pageCount is 0 and the division is
		// skipped, so no pages are added.
		int pageCount = itemCount > 0 ? (int) Math.ceil((_appsModel.size() / (float) itemCount)) : 0;
		
		// Clears the old pages and dots so a label switch does not stack new grids on old ones.
		if (_viewFlipper.getChildCount() > 0) {
			_viewFlipper.removeAllViews();
			_pageIndexContainer.removeAllViews();
		}
		
		GridView gridView;
		for (int i = 0; i < pageCount; ++i) {
			
			gridView = new GridView(getActivity());
			// Each page's adapter gets the whole list together with page number i and page size
			// itemCount.
			AppsAdapter adapter = new AppsAdapter(getActivity(), _appsModel, i, itemCount);
			gridView.setAdapter(adapter);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			gridView.setLayoutParams(layoutParams);
			
			// Uses the same 70 dp cell width that numColumns was derived from.
			gridView.setColumnWidth((int) (70 * density));
	        gridView.setHorizontalSpacing(0);
	        gridView.setVerticalSpacing(10);
	        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
	        gridView.setNumColumns(numColumns);
	        gridView.setOnItemClickListener(this);
			
	        _viewFlipper.addView(gridView);
	        
	        // With a single page, the loop breaks before attaching the swipe listener and adding a
	        // dot, so there is no paging and no indicator.
	        if (pageCount == 1) {
	        	break;
	        }
	        
	        // Multi-page grids forward their touches to the shared detector; its return value
	        // decides whether the grid also handles the event.
	        gridView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return _gestureDetector.onTouchEvent(event);
				}
			});
			
	        ImageView imageView = new ImageView(getActivity());
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        imageView.setLayoutParams(params);
	        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        imageView.setImageResource(R.drawable.app_lock_paging_2_normal);
	        _pageIndexContainer.addView(imageView);
		}
		
		// Lights the dot for page 0 after a rebuild; this is skipped when no dots were added.
		if (_pageIndexContainer.getChildCount() > 0) {
			ImageView imageView = (ImageView) _pageIndexContainer.getChildAt(_curIndex);
			imageView.setImageResource(R.drawable.app_lock_paging_normal);
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The listener runs after layout, when the root view has real dimensions, and removes
		// itself so the initial build happens only once.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				ReusableUtil.Log(FRAGMENT_TAG, "onGlobalLayout");
				// Layout is done, so the grid can be sized from the view dimensions.
				generalTextView.performClick();
				// Uses the deprecated method name, which is why the warning is suppressed above.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
}
