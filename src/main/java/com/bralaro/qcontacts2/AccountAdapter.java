/*
 * Renders each contact in the adapter as its own row, inflated from the layout resource passed to
 * the constructor, and fills a title view and a detail view from the contact's display name and
 * dash-stripped phone number.
 */
package com.bralaro.qcontacts2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bralaro.qplatform.R;

public class AccountAdapter extends ArrayAdapter<MobilePhoneBook.Contact> {

	private Context context;
	private int id;

	public AccountAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.id = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is never reused, so each getView
		// builds a new view tree.
		View v = vi.inflate(id, null);
		MobilePhoneBook.Contact item = getItem(position);
		{
			TextView title = (TextView) v
					.findViewById(R.id.displayNameTextView);
			title.setText(item._displayName);
		}
		{
			TextView detial = (TextView) v.findViewById(R.id.detialTextView);
			detial.setText(item._phoneNumber);
		}
		return v;
	}

}
