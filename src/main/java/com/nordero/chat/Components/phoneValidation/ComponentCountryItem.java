/*
 * Shows one country in a phone-validation list as "name (+code)" from a JSON object, and reports a
 * tap on the row with that object. setData both stores and renders the object, and resetData
 * clears both. The click handler fires only while data is set and a listener is attached.
 */
package com.nordero.chat.Components.phoneValidation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentCountryItem extends LinearLayout {

	private Context context;
	private RelativeLayout layoutMain;
	private TextView textViewCountry;
	
	
	private JSONObject data;
	private OnActionListener onActionCountryClicked = null;
	
    public ComponentCountryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    /**
     * Chains through the two-argument constructor with null attributes, which passes defStyle 0 to
     * the three-argument one, so init runs once for every constructor.
     */
    public ComponentCountryItem(Context context) { this(context, null); }
    public ComponentCountryItem(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public void init(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_country_item, this, true);
                		
        layoutMain		= (RelativeLayout)	findViewById(R.id.layoutMain);
        textViewCountry	= (TextView)			findViewById(R.id.textViewCountry);
        
        layoutMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// After resetData, data is null, so taps on a cleared row are ignored.
				if(onActionCountryClicked!=null && data!=null) {
					onActionCountryClicked.onActionCountryClicked(data);
				}
			}
		});
    }
    
    public void setData(JSONObject data) {
    	this.data = data;
    	
    	if(data==null) {
    		textViewCountry.setText("");
    	} else {
    		// optString gives an empty string for a missing key. With "country" = "Romania" and
    		// "country_code" = "40" the row reads "Romania (+40)", and with both missing it reads
    		// " (+)".
    		String countryName = data.optString("country");
    		String countryCode = data.optString("country_code");
	    
    		textViewCountry.setText(countryName + " (+" + countryCode + ")");
    	}
    }
    
    public void setOnActionListener(OnActionListener onActionListener) {
    	this.onActionCountryClicked = onActionListener;
    }
    
    public void resetData() {
    	this.setData(null);
    }
    
    public interface OnActionListener {
    	public void onActionCountryClicked(JSONObject country);
    }
}
