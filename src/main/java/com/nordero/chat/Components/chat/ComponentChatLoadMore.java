package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

/**
 * A load-more row that forwards a tap and a long press to its listener.
 */
public class ComponentChatLoadMore extends RelativeLayout {
    
	public interface OnActionListener {
	    void onClick();
	    void onLongClick();
	}

	// --------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------
	// ------------------------------
	// Views
	// ------------------------------
	private RelativeLayout layoutContent;
	private TextView textViewLoadMore;

	// ------------------------------
	// Listeners
	// ------------------------------
	private OnActionListener onActionListener = null;
	
	private Context context;
	
	// --------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------
	public ComponentChatLoadMore(Context _context) {
    	this(_context, null, 0);
	}
    
	public ComponentChatLoadMore(Context _context, AttributeSet _attrs) {
		this(_context, _attrs, 0);
	}
	
	public ComponentChatLoadMore(Context _context, AttributeSet _attrs, int _defStyleAttr) {
		super(_context, _attrs, _defStyleAttr);
		init(_context, _attrs, _defStyleAttr);
    }
	
	// --------------------------------------------------------------------------
	// Initialization
	// --------------------------------------------------------------------------
	public void init(Context _context, AttributeSet _attrs, int _defStyleAttr) {
		context = _context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_chat_load_more, this, true);
		
		// Views
		layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
		textViewLoadMore = (TextView) findViewById(R.id.textViewLoadMore);
				
		// In the layout editor preview no listeners are attached.
		if (isInEditMode()) return;

		layoutContent.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is consumed only when a listener exists. With no listener, false is
                // returned and the press is not consumed.
                if (onActionListener != null) {
                    onActionListener.onLongClick();
                    return true;
                }
                return false;
            }
        });
		
		layoutContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionListener != null) {
                    onActionListener.onClick();
                }
            }
        });
	}
    
	// --------------------------------------------------------------------------
	// Listeners
	// --------------------------------------------------------------------------
    public void setOnActionListener(OnActionListener _listener) {
    	onActionListener = _listener;
    }
    
	// --------------------------------------------------------------------------
	// Setters and getters
	// --------------------------------------------------------------------------
	public void setVisible(boolean _visible) {
	    // Only the inner content is shown or hidden. This view's own visibility never changes.
	    // GONE also frees the space the content took.
	    if (_visible) {
	        layoutContent.setVisibility(View.VISIBLE);
	    } else {
	        layoutContent.setVisibility(View.GONE);
	    }
	}
}
