/*
 * Shows a searchable list of country dialling codes and stores the code the user picks. A
 * CursorAdapter gets its rows from the filter provider, which runs CountryCodeLoader's query
 * directly with the current search text. The loader instance that provider needs comes from the
 * LoaderManager callbacks. Tapping a row saves "+code" to the "Settings" preferences and switches
 * pages back.
 */
package com.bralaro.register;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralaro.qplatform.R;

import utils.ReusableUtil;
import utils.SwitchPage;

public class CountryCodeSelector extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final String FRAGMENT_TAG = CountryCodeSelector.class.getSimpleName();
    private CountryAdapter _mCountryAdapter;
    private ListView _mListView;
    private CountryCodeLoader countryLoader;
    private EditText searchtext;
    private Activity activity;
    private SharedPreferences settings;


    /**
     * The id is checked in every loader callback, so only this fragment's loader changes the
     * adapter.
     */
    private static final int QUERY_ID = 0; //custom id, used as indicator for callbacks

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        //create new cursor adapter
        _mCountryAdapter = new CountryAdapter(activity, null, false);
        _mCountryAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
            	// Calls the loader's query synchronously on the filter's thread rather than
            	// through LoaderManager. The returned cursor becomes the adapter's data, so each
            	// new constraint replaces the whole list.
            	countryLoader.setFilterString(constraint.toString());
            	return countryLoader.loadInBackground();
            }
        });
        
        settings = activity.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View newView = inflater.inflate(R.layout.select_country_code_fragement, container, false);
        
        // Hides the keyboard as the page opens.
        ReusableUtil.hideKeyBoard(getActivity());
        
        _mListView = (ListView) newView.findViewById(R.selectCountryCodeFragment.listView);
        // This must come before the filter call below. initLoader creates or returns countryLoader,
        // which runQuery needs.
        countryLoader = (CountryCodeLoader) getLoaderManager().initLoader(QUERY_ID, null, this);
        // An empty constraint matches every row, so this fills the list with all countries before
        // any text is typed.
        _mCountryAdapter.getFilter().filter("");
        searchtext = (EditText)newView.findViewById(R.selectCountryCodeFragment.SearchText);
        searchtext.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				  // Refilters on every change, including deletions. Clearing the box brings the
				  // full list back through the empty-filter case.
				  _mCountryAdapter.getFilter().filter(searchtext.getText());
			}        	
        });
        // The hint from the layout is saved so it can be restored after being blanked while the
        // field has focus.
        final String hint = searchtext.getHint().toString(); 
        searchtext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if(hasFocus){
					 searchtext.setHint("");
				}
				else{
					searchtext.setHint(hint);
				}
				
			}
		});
        
		ImageView backkey = (ImageView) newView.findViewById(R.selectCountryCodeFragment.backImageView);
		backkey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
			}
		});
		
		
        return newView;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view is only known after onCreateView, so the adapter and click handling are
		// attached here.
		_mListView.setAdapter(_mCountryAdapter);
		_mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id)
			{
				// Reads the code and name back from the row's views through the holder stored in
				// newView, not from the cursor.
				ViewHolder country = (ViewHolder) view.getTag();
				String code = country.countryCodeTextView.getText().toString();
				String name = country.displayNameTextView.getText().toString();
				
				ReusableUtil.Log(FRAGMENT_TAG, "code = " + code + ", name = " + name);
				// The "+" prefix is added only here; the list shows and filters codes without it.
				// commit() writes synchronously before the page switch.
				settings.edit().putString("SelectedCountryCode", "+" + code).commit();
				
				SwitchPage.switchPage(getActivity(), SwitchPage.Page.CancelBack);
			}
		});
		
	};
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
    {
        Loader<Cursor> callback = null;
        //check loader id
        if (id == QUERY_ID)
        {
        	// Also stores the new instance in countryLoader, so the filter provider and initLoader
        	// refer to the same loader.
        	countryLoader = new CountryCodeLoader(activity);
            callback = countryLoader;
        }
        return callback;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        //check loader id
        if (loader.getId() == QUERY_ID)
        {
            // Replaces the adapter's cursor without closing the old one, then asks the list to
            // redraw.
            _mCountryAdapter.swapCursor(data);
            _mCountryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0)
    {
        //check loader id
        if (arg0.getId() == QUERY_ID)
        {
            // Drops the adapter's reference to the loader's cursor when the loader is reset.
            _mCountryAdapter.swapCursor(null);
        }
    }

    /**
     * Turns loader rows into list items: newView builds each row view once, and bindView refills
     * it as rows scroll into view.
     */
    private class CountryAdapter extends CursorAdapter
    {

        private LayoutInflater mLayoutInflater;

        public CountryAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder mViewHolder = (ViewHolder) view.getTag();
            String displayNumber = cursor.getString(cursor.getColumnIndex(CountryCodeLoader.COUNTRY_NAME_COLUMN));
            mViewHolder.displayNameTextView.setText(displayNumber);
            String countryCode = cursor.getString(cursor.getColumnIndex(CountryCodeLoader.COUNTRY_CODE_COLUMN));
            mViewHolder.countryCodeTextView.setText(countryCode);

            int bgColor;
            // Alternates two background shades by cursor position. Rows 0, 2, 4 get the first
            // colour and rows 1, 3, 5 the second.
            if (cursor.getPosition() % 2 == 0)
                bgColor = Color.rgb(240, 227, 212);
            else
                bgColor = Color.rgb(242, 219, 199);

            view.setBackgroundColor(bgColor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View newView = mLayoutInflater.inflate(R.layout.select_country_code_list_item, parent, false);
            ViewHolder mViewHolder = new ViewHolder();
            mViewHolder.displayNameTextView = (TextView) newView.findViewById(R.selectCountryCodeItem.displayNameTextView);
            mViewHolder.countryCodeTextView = (TextView) newView.findViewById(R.selectCountryCodeItem.countryCodeTextView);
            // bindView and the item click handler both read this tag, so every row view must come
            // from newView.
            newView.setTag(mViewHolder); //save away viewholder in view info
            return newView;
        }
    }
    /**
     * Caches a row's two text views so they are not looked up again on each bind.
     */
    private class ViewHolder
    {
        public TextView displayNameTextView;
        public TextView countryCodeTextView;
    }
   
}
