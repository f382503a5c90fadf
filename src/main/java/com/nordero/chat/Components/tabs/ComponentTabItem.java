package com.nordero.chat.Components.tabs;

import android.content.Intent;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;

import org.json.JSONObject;

/**
 * Hooks a tab's content implements. The boolean from onTabItemBackPressed goes back to the caller.
 */
public interface ComponentTabItem {
	
	public void onTabItemSelected();
	public void onTabItemUnselected();
	public void onTabItemResume();
	public void onTabItemPause();
	public boolean onTabItemBackPressed();
	public void setTabItemSearchBar(ComponentMenuBar searchBar);
	public void onTabItemActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Lets a tab ask its host to act. The host answers with a JSONObject, for example {"tabName": ...}
	 * for "getSelectedTabName", and must not answer null.
	 */
	public interface OnActionListener {
		public JSONObject onAction(JSONObject params);
	}

	public default void setTabOnActionListener(OnActionListener onActionListener) {
	}
}
