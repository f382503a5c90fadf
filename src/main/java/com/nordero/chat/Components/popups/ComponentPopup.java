/*
 * Base for popups that are added on top of the current Activity's content view, with at most one
 * tracked as current through a static field. show hides whatever popup is current, attaches this
 * one and records it. hidePopup removes it, notifies the listener and clears the record, and the
 * static hide, isVisible and getInstance act on that record. The context must be an Activity,
 * since show and hidePopup cast it to find android.R.id.content.
 */
package com.nordero.chat.Components.popups;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordero.chat.Utils.Utils;

// extend this class and add your layout
public class ComponentPopup extends LinearLayout {

	protected Context context;
	protected OnPopupListener onPopupListener = null;
	
	/**
	 * The popup currently shown, or null. It is set in show, cleared last in hidePopup, or cleared
	 * in onDetachedFromWindow when the view leaves without hidePopup.
	 */
	private static ComponentPopup instance = null;

	/** A name a caller gives the popup, to know it again (ComponentPopup.getInstance().getName()). */
	private String name = "";
	/** True while hidePopup removes this view, so a detach from hidePopup is told apart from the window going away. */
	private boolean hiding = false;
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	
	protected ComponentPopup(Context context) { this(context, null, 0); }
	protected ComponentPopup(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    protected ComponentPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
    	this.context = context;
    }
    
    public void setOnPopupListener(OnPopupListener onActionListener) {
    	this.onPopupListener = onActionListener;
    }
    
    public void show() {
    	// Hiding first keeps one popup current. When this same popup is shown again, it is removed
    	// before addView, which would otherwise throw because the view already has a parent.
    	ComponentPopup.hide();
    	
    	ViewGroup contentViewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
    	contentViewGroup.addView(this);
    	
    	Utils.performAnimationAlpha(this, 0L, 150L, 0f, 1f, null);
    	
    	// Set before onShowPopupFinished, so the listener already sees this popup through
    	// isVisible and getInstance.
    	ComponentPopup.instance = this;
    	
    	if(onPopupListener!=null) {
    		onPopupListener.onShowPopupFinished();
    	}
    }
    
    protected void hidePopup() {
    	ViewGroup contentViewGroup = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
    	hiding = true;
    	contentViewGroup.removeView(this);
    	hiding = false;
    	if(onPopupListener!=null) {
    		onPopupListener.onHidePopupFinished();
    	}
    	// Cleared only after onHidePopupFinished, so during that callback isVisible still returns
    	// true and getInstance still returns this popup.
    	instance = null;
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// The window went away (the Activity was destroyed) while this popup was current.
    	if(!hiding && ComponentPopup.instance==this) {
    		ComponentPopup.instance = null;
    	}
    }
    
    public static void hide() {
    	if(ComponentPopup.instance!=null) {
    		ComponentPopup.instance.hidePopup();
    	}
    }
    
    public static boolean isVisible() {
    	return ComponentPopup.instance!=null;
    }
    
    public static ComponentPopup getInstance() {
    	return ComponentPopup.instance;
    }
    
    public interface OnPopupListener {
    	public void onHidePopupFinished();
    	public void onShowPopupFinished();
    }
}
