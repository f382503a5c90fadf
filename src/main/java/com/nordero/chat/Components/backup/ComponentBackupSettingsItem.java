package com.nordero.chat.Components.backup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.R;

/**
 * A settings row with a title and a subtitle. Both come from XML attributes or from the setters.
 */
public class ComponentBackupSettingsItem extends LinearLayout {

	// --------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------
	// ------------------------------
	// Views
	// ------------------------------
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	
	private Context context;

	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public ComponentBackupSettingsItem(Context _context) {
		this(_context, null, 0);
	}

	public ComponentBackupSettingsItem(Context _context, AttributeSet _attrs) {
		this(_context, _attrs, 0);
	}

	public ComponentBackupSettingsItem(Context _context, AttributeSet _attrs,
			int _defStyleAttr) {
		super(_context, _attrs, _defStyleAttr);
		init(_context, _attrs, _defStyleAttr);
	}

	// --------------------------------------------------------------------------
	// Initialization
	// --------------------------------------------------------------------------
	public void init(Context _context, AttributeSet _attrs, int _defStyleAttr) {
		context = _context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_backup_settings_item, this, true);

		// Views
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);

	    // XML values
		if (_attrs != null) {
		    TypedArray a = context.obtainStyledAttributes(_attrs, R.styleable.attr);

		    // Indexes 0 and 1 of the attr styleable hold the title and the subtitle. An attribute
		    // left out gives null, and the TextView then shows no text.
		    String title = a.getString(0);
		    textViewTitle.setText(title);
		    
		    String subTitle = a.getString(1);
		    textViewSubTitle.setText(subTitle);
		    
		    // The TypedArray is recycled only after both strings have been read.
		    a.recycle();
		}

		if (isInEditMode())	return;
	}
	
	public void setTitle(String _title) {
		textViewTitle.setText(_title);
	}
	
	public void setSubTitle(String _subTitle) {
		textViewSubTitle.setText(_subTitle);
	}
}
