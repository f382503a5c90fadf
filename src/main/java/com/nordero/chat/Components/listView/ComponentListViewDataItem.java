/*
 * Defines the contract for row views in the data list: data is bound with resetItemData, then
 * setItemData, and clicks, long clicks and retry clicks are reported through the listener.
 */
package com.nordero.chat.Components.listView;

import org.json.JSONObject;

public interface ComponentListViewDataItem {
    JSONObject getItemData();
    void setItemData(JSONObject itemData);
    void resetItemData();
    void setOnActionListener(OnActionListener onActionListener);

    interface OnActionListener {
        void onClick(JSONObject itemData);
        void onLongClick(JSONObject itemData);
        void onClickRetry(JSONObject itemData);
    }
}
