package com.nordero.chat.Components.backup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

/**
 * A row with a label and a radio button. The whole row takes the tap and passes itself to the
 * listener, so the caller decides which item becomes checked.
 */
public class ComponentBackupRadioItem extends LinearLayout {

	public interface OnActionListener {
		void onItemClicked(ComponentBackupRadioItem _backupRadioItem);
	}

	// --------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------
	// ------------------------------
	// Views
	// ------------------------------
	private RelativeLayout layoutMain;
	private TextView textViewOption;
	private RadioButton radioButton;

	// ------------------------------
	// Listeners
	// ------------------------------
	private OnActionListener onActionListener = null;

	private int itemIndex;

	private Context context;

	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public ComponentBackupRadioItem(Context _context) {
		this(_context, null, 0);
	}

	public ComponentBackupRadioItem(Context _context, AttributeSet _attrs) {
		this(_context, _attrs, 0);
	}

	public ComponentBackupRadioItem(Context _context, AttributeSet _attrs,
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
		inflater.inflate(R.layout.component_backup_radio_item, this, true);

		// Views
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		textViewOption = (TextView) findViewById(R.id.textViewOption);
		radioButton = (RadioButton) findViewById(R.id.radioButton);

	    // XML values
		if (_attrs != null) {
		    TypedArray a = context.obtainStyledAttributes(_attrs, R.styleable.attr);

		    // Index 0 of the attr styleable is the option text. It is null when the attribute is
		    // left out of the XML.
		    String text = a.getString(0);
		    
		    textViewOption.setText(text);
		    // A TypedArray must be recycled once it has been read and must not be used after this.
		    a.recycle();
		}
		
		// Item click listener
		layoutMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that arrive before a listener is set are dropped.
				if (onActionListener != null) {
					onActionListener.onItemClicked(ComponentBackupRadioItem.this);
				}
			}
		});
		
		// The radio button takes no taps of its own, so its check state changes only through
		// setCheckRadioButton.
		radioButton.setOnClickListener(null);
		radioButton.setClickable(false);
		
		// -1 means no index has been assigned. Callers set a real one with setItemIndex.
		itemIndex = -1;

		if (isInEditMode())	return;
	}
	
	// --------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------
	public void setOptionTitle(String _title) {
		textViewOption.setText(_title);
	}
	
	public void setCheckRadioButton(boolean _check) {
		radioButton.setChecked(_check);
	}
	
	public boolean getIsChecked() {
		return radioButton.isChecked();
	}
	
	// --------------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------------
	public void setOnActionListener(OnActionListener _onActionListener) {
		onActionListener = _onActionListener;
	}

	// --------------------------------------------------------------------------
	// Setters and getters
	// --------------------------------------------------------------------------

	public void setItemIndex(int _index) {
		itemIndex = _index;
	}

	public int getItemIndex() {
		return itemIndex;
	}
}
