/*
 * Listener for item clicks and checkbox changes, each with check state and key/value, plus a
 * finishing string list.
 */
package com.bralaro.ui.component;

import java.util.List;

public interface IBrowserItemCallBack {
	
	void OnItemClick(boolean checkstate, String key, String value);
	
	void OnFinished(List<String> list);

	void OnCheckBoxChange(boolean checkstate, String key, String value);
	
}
