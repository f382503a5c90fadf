/*
 * Text view that turns plain text into clickable link spans using a set of link patterns from
 * CustomLink and reports link taps through OnActionListener. init sets up the link rules, an
 * optional asset font and a text-selection callback, then setText, appendText and insertText all
 * rebuild spans from vectorLinks. Touch handling honours isLinkClickEnabled: when it is false the
 * view takes no touches at all, and when it is true dispatchTouchEvent reads the static
 * ComponentListView.motionEventAction to adjust incoming events. A listener is needed before taps
 * have any effect; with none set, link taps are ignored.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Misc.CustomLink;
import com.nordero.chat.Misc.CustomLinkMovementMethod;
import com.nordero.chat.Misc.CustomTextView;
import com.nordero.chat.R;

import java.util.Vector;

import org.json.JSONObject;

public class ComponentTextView extends CustomTextView {

    private Context context;

    private final static String TAG = "ComponentTextView";

    /**
     * Link rules used to build spans; stays null in the layout editor preview, since init only
     * fills it outside preview mode.
     */
    private Vector<CustomLink.Link> vectorLinks;
    private OnActionListener onActionListener;
    private boolean isLinkClickEnabled;

    public ComponentTextView(Context context)
    {
        this(context, null);
    }

    public ComponentTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Outside preview mode: reads XML attributes, installs the selection callback and builds the
     * default link rules.
     */
    public void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;

        if(!this.isInEditMode())
        {

            isLinkClickEnabled = true;

            if(attrs != null)
            {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.componentTextView);

                //Atributos personalizados
                isLinkClickEnabled = a.getBoolean(0, true);

                // Index 1 names a font file under the assets "fonts/" folder; when it is absent
                // the inherited typeface is kept.
                String customFont = a.getString(1);

                if(customFont != null)
                {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont);
                    this.setTypeface(typeface);
                }

                a.recycle();
            }

            ActionMode.Callback callback = new ActionMode.Callback() {
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                    // Cancel the pending touch so the selection mode does not trigger a link click
                    long eventTime = SystemClock.uptimeMillis() + 100;
                    MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), eventTime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                    motionEvent.setSource(InputDevice.SOURCE_UNKNOWN);
                    ComponentTextView.this.onTouchEvent(motionEvent);

                    // Returning true lets the selection action mode open as usual.
                    return true;
                }

                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    return true;
                }

                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    return false;
                }

                public void onDestroyActionMode(ActionMode actionMode) {

                }
            };
            setCustomSelectionActionModeCallback(callback);


            // Bridges CustomLink's link runnable to this view's listener, read at tap time so a
            // listener set later still receives taps.
            CustomLink.RunnableLink runnableLink = new CustomLink.RunnableLink() {
                @Override
                public void run(String group0, String group1, int start, int end, String phase) {
                    if(onActionListener != null)
                    {
                        onActionListener.onClickLink(group0, group1, start, end, phase);
                    }
                }
            };

            vectorLinks = CustomLink.getLinks(runnableLink);
        }
    }

    /**
     * Replaces the link rules; text already shown keeps its spans until it is set again.
     */
    public void setLinks(Vector<CustomLink.Link> vectorLinks)
    {
        this.vectorLinks = vectorLinks;
    }

    /**
     * Overloads setText for String only, so text passed as a CharSequence to the inherited setter
     * gets no link spans.
     */
    public void setText(String text)
    {
        // A link movement method is needed for taps on the spans to reach their click handlers.
        this.setMovementMethod(CustomLinkMovementMethod.getInstance());
        SpannableString textSpanned = CustomLink.getSpanFromText(ComponentTextView.this, text, vectorLinks);
        super.setText(textSpanned);
    }

    public void appendText(String text) {
        this.setMovementMethod(CustomLinkMovementMethod.getInstance());
        SpannableString textSpanned = CustomLink.getSpanFromText(ComponentTextView.this, text, vectorLinks);

        // Spans are built for the new piece alone, so a link split across the old and new text is
        // not matched.
        super.append(textSpanned);
    }

    public void insertText(String text, int start, int lengthBefore) {
        this.setMovementMethod(CustomLinkMovementMethod.getInstance());

        // The cast needs the current text to be Spannable, as set through setText or appendText
        // here; the JSON result's "text" field is then re-parsed from scratch into fresh spans.
        JSONObject elementObject = CustomLink.insertTextToSpan((Spannable) getText(), text, start, lengthBefore);

        String finalText = elementObject.optString("text");
        int finalStart = elementObject.optInt("start");
        int finalLength = elementObject.optInt("end");

        SpannableString textSpanned = CustomLink.getSpanFromText(ComponentTextView.this, finalText, vectorLinks);

        super.setText(textSpanned);
    }

    public String getTextBeforeSpan()
    {
        return CustomLink.getTextFromSpan((Spannable) getText());
    }

    /**
     * Returns the shown characters with spans dropped.
     */
    public String getTextAfterSpan()
    {
        return this.getText().toString();
    }

    public void setIsLinkClickEnabled(boolean isLinkClickEnabled)
    {
        this.isLinkClickEnabled = isLinkClickEnabled;
    }

    public boolean getIsLinkClickEnabled()
    {
        return this.isLinkClickEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false means the view does not consume the touch, so it passes to the parent
        // and no link or selection handling runs here.
        if(!isLinkClickEnabled)
        {
            return false;
        }
        else
        {
            boolean eventReturn = false;

            try
            {
                // Exceptions from the inherited touch handling are logged and the touch is
                // reported as not handled.
                eventReturn = super.onTouchEvent(event);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return eventReturn;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // While link taps are enabled and the list's shared static action is ACTION_UP, the
        // incoming event is rewritten to ACTION_UP before normal dispatch.
        if(isLinkClickEnabled)
        {
            if(ComponentListView.motionEventAction == MotionEvent.ACTION_UP){
                event.setAction(MotionEvent.ACTION_UP);
            }
        }

        boolean returnEvent = super.dispatchTouchEvent(event);

        return returnEvent;
    }

    public void setOnActionListener(OnActionListener onActionListener)
    {
        this.onActionListener = onActionListener;
    }


    public interface OnActionListener
    {
        void onClickLink(String group0, String group1, int start, int end, String phase);
    }
}
