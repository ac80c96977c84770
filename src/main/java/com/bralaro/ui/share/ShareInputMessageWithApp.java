/*
 * Lists the apps that can receive plain-text shares (activities answering ACTION_SEND with type
 * text/plain), minus the packages in the exclusion array, as a three-column grid of icons and
 * labels. onCreateView asks the package manager through getApps, filters the result through
 * RemoveManifest, and builds one adapter row per app. It keeps the matching ResolveInfo in ResInfo
 * at the same index as the row. Tapping a cell passes that ResolveInfo to a new
 * ShareInputMessageContent page. onCreate must run first, because it stores the activity that
 * onCreateView uses.
 */
package com.bralaro.ui.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.bralaro.qplatform.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ReusableUtil;
import utils.SwitchPage;

public class ShareInputMessageWithApp extends Fragment {
	private Drawable icon[];
	private String description[];
	private GridView grid;
	/**
	 * Indexed by grid position, not by resolve-list position, so a click position maps straight to
	 * its app.
	 */
	private ResolveInfo[] ResInfo;
	private FragmentActivity activity;
	// Packages excluded from the share target list
	private static String[] Manifest = { "info.bralaro.otr.app.im" };
	private View ShareInputView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ShareInputView = inflater.inflate(R.layout.share_input_message_with_apps, container, false);
		final PackageManager packManager = activity.getPackageManager();
		
		ImageView titilebar = (ImageView) ShareInputView.findViewById(R.share_input_message_with_apps.titlebar_img);
		ReusableUtil.setTitleTouchListener(getActivity(), titilebar, R.drawable.but_home_securelock_titlebar_normal, R.drawable.but_home_securelock_titlebar_pressed);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		List<ResolveInfo> resolveList = getApps(activity);
		resolveList = RemoveManifest(resolveList);
		int size = resolveList.size();
		icon = new Drawable[size];
		description = new String[size];
		ResInfo = new ResolveInfo[size];
		for (int i = 0; i < size; i++) {
			ResolveInfo info = resolveList.get(i);
			// An app whose label or icon fails to load is left out of the grid entirely.
			try {
				description[i] = (info.loadLabel(packManager)).toString();
				icon[i] = info.loadIcon(packManager);
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("icon", icon[i]);
				item.put("description", description[i]);
				// Uses the row count rather than i so ResInfo stays aligned with the grid when an
				// earlier app was skipped; e.g. if app 1 of 3 fails, app 2 lands in slot 1 and
				// slot 2 stays null.
				ResInfo[items.size()] = info;
				items.add(item);
			} catch (Exception e) { }
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.app_item_template, new String[] { "icon", "description" }, new int[] { R.id.icon, R.id.description });
		// SimpleAdapter's default binding does not put a Drawable on an ImageView, so this binder
		// sets the icon itself and returns false for everything else, which lets the label be
		// bound as text.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view instanceof ImageView && data instanceof Drawable) {
					ImageView img = (ImageView) view;
					img.setImageDrawable((Drawable) data);
					return true;
				}
				return false;
			}
		});
		grid = (GridView) ShareInputView.findViewById(R.share_input_message_with_apps.main_grid);
		grid.setNumColumns(3);
		grid.setAdapter(adapter);
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareInputMessageContent content = new ShareInputMessageContent();
				// position is valid in ResInfo because rows were stored in the same order they
				// were added to items.
				content.info = ResInfo[position];
				SwitchPage.switchPage(activity, content);
			}
		});
		return ShareInputView;
	}

	/**
	 * Returns the activities the package manager resolves for a default-category ACTION_SEND of
	 * text/plain, with no extra query flags.
	 */
	public static List<ResolveInfo> getApps(Context context) {
		List<ResolveInfo> AppsList = new ArrayList<ResolveInfo>();
		Intent i = new Intent(Intent.ACTION_SEND, null);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setType("text/plain");
		PackageManager manager = context.getPackageManager();
		AppsList = manager.queryIntentActivities(i, 0);
		return AppsList;
	}
	
	/**
	 * Builds a new list in the original order, dropping each entry whose package name is in the
	 * exclusion array; the input list is not changed.
	 */
	private static List<ResolveInfo> RemoveManifest(List<ResolveInfo> resolveList) {
		List<ResolveInfo> result = new ArrayList<ResolveInfo>();
		List<String> manifest = Arrays.asList(Manifest);
		for(ResolveInfo info : resolveList) {
			if(!manifest.contains(info.activityInfo.packageName)) {
				result.add(info);
			}
		}
		
		return result;
	}
}
