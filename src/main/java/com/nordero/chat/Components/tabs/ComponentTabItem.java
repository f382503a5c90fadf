package com.nordero.chat.Components.tabs;

import android.content.Intent;

import com.nordero.chat.Components.menuBar.ComponentMenuBar;

import org.json.JSONObject;

/**
 * Hooks a tab's content implements. The boolean from onTabItemBackPressed goes back to the caller.
 */
public interface ComponentTabItem {
	
	// The onTabItem* hooks fall back to the onTab* hooks of the older tabs (homeChats, homeStream, ...).
	public default void onTabItemSelected() { onTabSelected(); }
	public default void onTabItemUnselected() { onTabUnselected(); }
	public default void onTabItemResume() { onTabResume(); }
	public default void onTabItemPause() { onTabPause(); }
	public default boolean onTabItemBackPressed() { return onTabBackPressed(); }
	public default void setTabItemSearchBar(ComponentMenuBar searchBar) { setTabSearchBar(searchBar); }
	public default void onTabItemActivityResult(int requestCode, int resultCode, Intent data) { onTabActivityResult(requestCode, resultCode, data); }

	public default void onTabSelected() {}
	public default void onTabUnselected() {}
	public default void onTabResume() {}
	public default void onTabPause() {}
	public default boolean onTabBackPressed() { return false; }
	public default void setTabSearchBar(ComponentMenuBar searchBar) {}
	public default void onTabActivityResult(int requestCode, int resultCode, Intent data) {}
	public default void onTabAction(JSONObject params) {}
	public default void onTabRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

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
