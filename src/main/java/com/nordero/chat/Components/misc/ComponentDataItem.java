/*
 * Contract for views bound to a JSON object: set, read back, reset.
 */
package com.nordero.chat.Components.misc;

import org.json.JSONObject;

public interface ComponentDataItem {
    
    public void setItemData(JSONObject data);
    public JSONObject getItemData();
    
    public void resetItemData();
}
