/*
 * Editable text field that turns its content into clickable link spans built by CustomLink. Link
 * clicks and back presses go to a single OnActionListener. setText, appendText and insertText
 * detach the TextWatcher while spans are rebuilt from the link vector, then attach it again.
 * Ordinary typing goes through the watcher, which asks CustomLink to adjust the existing spans.
 * isLinkClickEnabled gates all touch handling, and a custom selection action mode cancels the
 * touch in progress when it opens. All of this setup happens in init and is skipped in the layout
 * editor.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.nordero.chat.Misc.CustomEditText;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.CustomLinkMovementMethod;
import com.nordero.chat.R;

import java.util.Vector;

import org.json.JSONObject;

public class ComponentEditText extends CustomEditText {
    
    private static final String TAG = "ComponentEditText";
    
    
    // API Listener
    public interface OnActionListener {
        // CustomEditText
        public boolean onBackClicked();
        
        // Links
        public void onClickLink(String groupMatch, String replaceString, int indexMatch, int lengthMatch, String mode);
    }
    
    
    private Context context;
    private TextWatcher textWatcher;
    private String oldText;
    /**
     * Link definitions used to turn plain text into spans. The default comes from
     * CustomLink.getLinks with a runnable that forwards clicks, and setLinks replaces it.
     */
    private Vector<CustomLink.Link> vectorLinks;
    private boolean isLinkClickEnabled;
    
    private OnActionListener onActionListener;
    
    public ComponentEditText(Context context) {
        this(context, null);
    }
    
    public ComponentEditText(Context context, AttributeSet attrs) {
        // Passing the framework editTextStyle gives the standard EditText look when no other style
        // is supplied.
        this(context, attrs, android.R.attr.editTextStyle);
    }
    
    public ComponentEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // In the layout editor no listeners, fonts or links are set up, so vectorLinks and
        // textWatcher stay null there.
        if (this.isInEditMode() == false) {
            this.isLinkClickEnabled = true;
            
            // Get custom view attr
            if (attrs != null) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentTextView);
                // Index 0 of the componentTextView styleable is the link-click flag, which
                // defaults to true when the attribute is absent.
                this.isLinkClickEnabled = a.getBoolean(0, true);
                
                // Get custom font
                String fontName = a.getString(1);
                if (fontName != null) {
                    // The font name is a file under assets/fonts/. For example, "Bold.ttf" loads
                    // assets/fonts/Bold.ttf, and createFromAsset throws if that file is missing.
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                    this.setTypeface(typeface);
                }
                
                // Recycling hands the TypedArray back to the framework, so it must come after the
                // last read.
                a.recycle();
            }
            
            
            // TextWatcher
            this.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Snapshot of the full text before the edit, compared in onTextChanged.
                    oldText = getTextAfterSpan();
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String newText = getTextAfterSpan();
                    
                    // Spans are updated only when the visible string really changed. Edits that
                    // leave the characters the same do not reach CustomLink.updateSpan.
                    if (oldText.equals(newText) == false) {
                        CustomLink.updateSpan(getText(), s.toString(), start, before, count);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) { }
            };
            setOnTextChangedEnabled(true);
            
            
            // ActionMode
            ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Synthetic ACTION_CANCEL lasting 100 ms at coordinates 0,0 with no meta
                    // state.
                    MotionEvent event  = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    event.setSource(InputDevice.SOURCE_UNKNOWN);
                    
                    // Passing the cancel through onTouchEvent ends the touch sequence in progress
                    // as the selection mode opens; returning true still lets the mode be created.
                    onTouchEvent(event);
                    return true;
                }
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return true;
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // Returning false leaves menu items such as copy and paste to the framework's
                    // default handling.
                    return false;
                }
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            };
            this.setCustomSelectionActionModeCallback(actionModeCallback);
            
            
            
            // Get link vector
            CustomLink.RunnableLink runnableLink = new CustomLink.RunnableLink() {
                @Override
                public void run(String groupMatch, String replaceString, int indexMatch, int lengthMatch, String mode) {
                    // Link clicks are dropped while no listener is set.
                    if (onActionListener != null) {
                        onActionListener.onClickLink(groupMatch, replaceString, indexMatch, lengthMatch, mode);
                    }
                }
            };
            vectorLinks = CustomLink.getLinks(runnableLink);
            
            
            // To get onBackClicked from CustomEditText
            super.setOnActionListener(new CustomEditText.OnActionListener() {
                @Override
                public boolean onBackClicked() {
                    // Without a listener the back press is reported as unhandled.
                    return onActionListener != null ? onActionListener.onBackClicked() : false;
                }
            });
        }
    }
    
    private void setOnTextChangedEnabled(boolean isEnabled) {
        if (isEnabled) {
            this.addTextChangedListener(textWatcher);
        } else {
            this.removeTextChangedListener(textWatcher);
        }
    }
    
    
    
    public void setLinks(Vector<CustomLink.Link> vectorLinks) {
        this.vectorLinks = vectorLinks;
    }
    
    public void setText(String text) {
        // Disable text changed (so updateSpan is disabled)
        setOnTextChangedEnabled(false);
        
        // Set link click
        setMovementMethod(CustomLinkMovementMethod.getInstance());
        
        // Spans are rebuilt from the whole string with the current link vector, replacing any
        // previous spans.
        SpannableString spannableString = CustomLink.getSpanFromText(this, text, vectorLinks);
        super.setText(spannableString);
        
        // Enable text changed
        setOnTextChangedEnabled(true);
    }
    
    public void appendText(String text) {
        // Disable text changed (so updateSpan is disabled)
        setOnTextChangedEnabled(false);
        
        
        // Set link click
        setMovementMethod(CustomLinkMovementMethod.getInstance());
        
        SpannableString spannableString = CustomLink.getSpanFromText(this, text, vectorLinks);
        // Only the appended part is parsed for links; text already present keeps its existing
        // spans.
        super.append(spannableString);
        
        
        // Enable text changed
        setOnTextChangedEnabled(true);
    }
    
    public void insertText(String text, int start, int end) {
        // Disable text changed (so updateSpan is disabled)
        setOnTextChangedEnabled(false);
        
        
        // Set link click
        setMovementMethod(CustomLinkMovementMethod.getInstance());
        
        // CustomLink merges the new text into the current spanned content between start and end.
        // It returns the result as a JSON object with "text", "start" and "end".
        JSONObject result = CustomLink.insertTextToSpan(getText(), text, start, end);
        String newText = result.optString("text");
        start = result.optInt("start");
        end = result.optInt("end");
        
        SpannableString spannableString = CustomLink.getSpanFromText(this, newText, vectorLinks);
        
        // The whole field is replaced by the merged text, re-parsed for links, so every span is
        // rebuilt.
        super.setText(spannableString);
        
        // Enable text changed
        setOnTextChangedEnabled(true);
    }
    
    
    
    
    public String getTextBeforeSpan() {
        // Text as CustomLink derives it from the spans, as opposed to the displayed characters
        // returned by getTextAfterSpan.
        return CustomLink.getTextFromSpan(getText());
    }
    public String getTextAfterSpan() {
        return getText().toString();
    }
    
    
    public void setIsLinkClickEnabled(boolean isLinkClickEnabled) {
        this.isLinkClickEnabled = isLinkClickEnabled;
    }
    public boolean getIsLinkClickEnabled() {
        return this.isLinkClickEnabled;
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isLinkClickEnabled == false) {
            // With link clicks disabled every touch is left unconsumed, so touch gives no cursor
            // placement or selection either.
            return false;
        } else {
            // Exceptions thrown by the framework while handling the touch are swallowed
            try {
                return super.onTouchEvent(event);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
    }
    
    
    
    // API
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
