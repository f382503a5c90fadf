/*
 * Builds a top bar view with a back-or-menu icon, a title block with a user icon, and either a row
 * of up to four configurable buttons or a search field with suggestions. init inflates the layout,
 * finds the child views, wraps each button's views in a ButtonItem, hides every button, applies
 * the BUTTONS and BACK modes, and then reads XML attributes to fill the titles and turn on the
 * buttons that have an id. Outside the layout editor it then registers touch and text listeners
 * that forward events to three optional callback interfaces, each held in one replaceable field.
 * Buttons can be addressed by slot index 0 to 3 or by their id string, and the id-based setters
 * silently ignore ids they cannot find.
 */
package com.nordero.chat.Components.menuBar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsDebug;

/**
 * Exactly one of the button row and the search field is shown at a time, chosen by setLayoutType,
 * while the back/menu area is chosen independently by setBackMenuType.
 */
public class ComponentMenuBar extends LinearLayout {

    /**
     * Tag passed to UtilsDebug.logD when editor actions arrive in the search field.
     */
    private final static String TAG = "ComponentMenuBar";

    /**
     * BUTTONS shows layoutButtons and hides layoutSearch; SEARCH does the reverse and also raises
     * the keyboard.
     */
    public enum LayoutType
    {
        BUTTONS,SEARCH;
    }

    /**
     * BACK and MENU show the back area with only the matching icon; NONE hides the whole area.
     */
    public enum BackMenuType
    {
        NONE,BACK,MENU;
    }

    /**
     * Kept for loading animations, showing tool tips and, when no back/menu listener is set, for
     * being cast to an Activity on back press.
     */
    private Context         context;
    /**
     * Last value passed to setLayoutType, returned by getLayoutType.
     */
    private LayoutType      layoutType;
    /**
     * Last value passed to setBackMenuType, returned by getBackMenuType.
     */
    private BackMenuType    backMenuType;

    private RelativeLayout layoutContainer;
    private RelativeLayout layoutBackMenu;
    private ImageView imageViewBack;
    private ImageView imageViewMenu;
    private ImageView imageViewShadow;
    private ComponentIconUser componentIconUser;
    private RelativeLayout layoutTitleContainer;
    private RelativeLayout layoutButtons;
    private TextView textViewSubTitle;
    private TextView textViewTitle;

    private RelativeLayout layoutButton0;
    private ImageButton imageButton0;
    private TextView textViewButton0;
    private TextView textViewToolTip0;
    private ImageView imageViewBadge0;

    private RelativeLayout layoutButton1;
    private ImageButton imageButton1;
    private TextView textViewButton1;
    private TextView textViewToolTip1;
    private ImageView imageViewBadge1;

    private RelativeLayout layoutButton2;
    private ImageButton imageButton2;
    private TextView textViewButton2;
    private TextView textViewToolTip2;
    private ImageView imageViewBadge2;

    private RelativeLayout layoutButton3;
    private ImageButton imageButton3;
    private TextView textViewButton3;
    private TextView textViewToolTip3;
    private ImageView imageViewBadge3;

    private RelativeLayout layoutSearch;
    private ImageView imageViewSearchLine;
    private AutoCompleteTextView editTextSearch;
    private ImageButton imageButtonClearSearch;
    private TextView textViewToolTipClearSearch;

    /**
     * Four slots whose array position equals each item's index field; the index and id based
     * methods both rely on that.
     */
    private ComponentMenuBar.ButtonItem[]  buttonItems;

    /**
     * Code-created bars have no attributes, so they keep the state init sets up: BUTTONS layout,
     * BACK icon and every button hidden.
     */
    public ComponentMenuBar(Context context)
    {
        this(context, null, 0);
    }

    // Constructor when View is created from a layout
    public ComponentMenuBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentMenuBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // All setup happens in init, so each constructor path ends with the same inflated and
        // wired view.
        init(context, attrs, defStyle);
    }

    /**
     * Order matters here: views must be looked up before the ButtonItems are built, defaults must
     * be applied before attributes so an absent attribute leaves them in place, and listeners come
     * last.
     */
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the inflated views children of the bar, which is why the
        // findViewById calls below search this view.
        inflater.inflate(R.layout.component_menu_bar, this, true);

        layoutContainer = (RelativeLayout) findViewById(R.id.layoutContainer);
        imageViewShadow = (ImageView) findViewById(R.id.imageViewShadow);
        layoutBackMenu = (RelativeLayout) findViewById(R.id.layoutBackMenu);
        imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
        imageViewMenu = (ImageView) findViewById(R.id.imageViewMenu);

        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        layoutTitleContainer = (RelativeLayout) findViewById(R.id.layoutTitleContainer);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);

        layoutButtons = (RelativeLayout) findViewById(R.id.layoutButtons);

        layoutButton0 = (RelativeLayout) findViewById(R.id.layoutButton0);
        imageButton0 = (ImageButton) findViewById(R.id.imageButton0);
        textViewButton0 = (TextView) findViewById(R.id.textViewButton0);
        textViewToolTip0 = (TextView) findViewById(R.id.textViewToolTip0);
        imageViewBadge0 = (ImageView) findViewById(R.id.imageViewBadge0);

        layoutButton1 = (RelativeLayout) findViewById(R.id.layoutButton1);
        imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        textViewButton1 = (TextView) findViewById(R.id.textViewButton1);
        textViewToolTip1 = (TextView) findViewById(R.id.textViewToolTip1);
        imageViewBadge1 = (ImageView) findViewById(R.id.imageViewBadge1);

        layoutButton2 = (RelativeLayout) findViewById(R.id.layoutButton2);
        imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        textViewButton2 = (TextView) findViewById(R.id.textViewButton2);
        textViewToolTip2 = (TextView) findViewById(R.id.textViewToolTip2);
        imageViewBadge2 = (ImageView) findViewById(R.id.imageViewBadge2);

        layoutButton3 = (RelativeLayout) findViewById(R.id.layoutButton3);
        imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        textViewButton3 = (TextView) findViewById(R.id.textViewButton3);
        textViewToolTip3 = (TextView) findViewById(R.id.textViewToolTip3);
        imageViewBadge3 = (ImageView) findViewById(R.id.imageViewBadge3);

        layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
        imageViewSearchLine = (ImageView) findViewById(R.id.imageViewSearchLine);
        editTextSearch = (AutoCompleteTextView) findViewById(R.id.editTextSearch);
        imageButtonClearSearch = (ImageButton) findViewById(R.id.imageButtonClearSearch);
        textViewToolTipClearSearch = (TextView) findViewById(R.id.textViewToolTipClearSearch);

        // Ids start as null and are filled from XML below; a null id means the slot is
        // unconfigured and can only be reached by index.
        final ButtonItem buttonItem0 = new ButtonItem(0,null,layoutButton0,imageButton0,textViewButton0,textViewToolTip0,imageViewBadge0);
        final ButtonItem buttonItem1 = new ButtonItem(1,null,layoutButton1,imageButton1,textViewButton1,textViewToolTip1,imageViewBadge1);
        final ButtonItem buttonItem2 = new ButtonItem(2,null,layoutButton2,imageButton2,textViewButton2,textViewToolTip2,imageViewBadge2);
        final ButtonItem buttonItem3 = new ButtonItem(3,null,layoutButton3,imageButton3,textViewButton3,textViewToolTip3,imageViewBadge3);

        buttonItems = new ComponentMenuBar.ButtonItem[]{buttonItem0,buttonItem1,buttonItem2,buttonItem3};

        // Every slot starts hidden so that only buttons given an id in XML end up visible.
        for (int i = 0; i < buttonItems.length; i++)
            setButtonVisible(i,false);

        setButtonSearchVisible(false);

        // Defaults applied before attributes; no search listener can be set yet, so choosing
        // SEARCH here or from XML fires no OnSearchStarted.
        setLayoutType(LayoutType.BUTTONS);
        setBackMenuType(BackMenuType.BACK);

        if (attrs != null)
        {
            // This first attribute array supplies title at 0, subtitle at 1 and icon at 2.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.attr);

            // title
            String xTitle = typedArray.getString(0);
            // The title is set even when the attribute is absent, whereas a missing subtitle hides
            // its view instead.
            textViewTitle.setText(xTitle);

            // sub title
            String xSubTitle = typedArray.getString(1);
            if (xSubTitle != null)
                textViewSubTitle.setText(xSubTitle);
            else
                setSubTitleVisible(false);

            // icon
            String xIcon = typedArray.getString(2);
            if (xIcon != null)
            {
                // The icon attribute is passed as the url, with no user id.
                setIcon(null,xIcon);
                setIconVisible(true);
            }
            else
                setIconVisible(false);

            // Recycled before the second array is obtained, since each TypedArray must be recycled
            // once when done.
            typedArray.recycle();

            typedArray = context.obtainStyledAttributes(attrs, R.styleable.componentMenuBar);

            // layout type
            String xLayoutType = typedArray.getString(25);
            if (xLayoutType != null)
            {
                // Only the exact strings are matched; any other value, such as "Search", falls
                // back to BUTTONS, while an absent attribute leaves the default set above.
                if (xLayoutType.equals("search"))
                    setLayoutType(LayoutType.SEARCH);
                else if (xLayoutType.equals("buttons"))
                    setLayoutType(LayoutType.BUTTONS);
                else
                    setLayoutType(LayoutType.BUTTONS); // default
            }

            // back / menu type
            String xBackType = typedArray.getString(26);
            if (xBackType != null)
            {
                // Matching is exact; unknown text gives BACK, and an absent attribute keeps the
                // BACK default from above.
                if (xBackType.equals("menu"))
                    setBackMenuType(BackMenuType.MENU);
                else if (xBackType.equals("back"))
                    setBackMenuType(BackMenuType.BACK);
                else if (xBackType.equals("none"))
                    setBackMenuType(BackMenuType.NONE);
                else
                    setBackMenuType(BackMenuType.BACK); // default
            }

            // button ids; each button uses six attributes (id, icon, text, tool tip, animation, badge)
            buttonItems[0].id = typedArray.getString(0);
            // Slot k reads its six attributes from 6k to 6k+5; for slot 2 that is id 12, icon 13,
            // text 14, tool tip 15, animation 16 and badge 17.
            buttonItems[1].id = typedArray.getString(6);
            buttonItems[2].id = typedArray.getString(12);
            buttonItems[3].id = typedArray.getString(18);

            // A slot is configured only when its id attribute is present; its other attributes are
            // ignored otherwise.
            if (buttonItems[0].id != null)
            {
                Drawable xImageButton0Icon = typedArray.getDrawable(1);
                imageButton0.setImageDrawable(xImageButton0Icon);
                // Icon and label are hidden independently, so a button can be icon only, text
                // only, or, with neither, an empty but still clickable area.
                imageButton0.setVisibility(xImageButton0Icon == null ? View.GONE : View.VISIBLE);

                String xButton0Text = typedArray.getString(2);
                textViewButton0.setText(xButton0Text);
                textViewButton0.setVisibility(xButton0Text == null ? View.GONE : View.VISIBLE);

                String xToolTip0Text = typedArray.getString(3);
                textViewToolTip0.setText(xToolTip0Text);

                // Animation defaults to on and the badge to off when the attribute is missing.
                boolean xButton0Animation = typedArray.getBoolean(4,true);
                setButtonAnimated(0,xButton0Animation);

                boolean xBadge0Visible = typedArray.getBoolean(5,false);
                setButtonBadgeVisible(0,xBadge0Visible);

                // Shown last, after the tool tip text is set, so setButtonVisible sees that text
                // when deciding whether the tool tip view becomes visible.
                setButtonVisible(0,true);
            }

            if (buttonItems[1].id != null)
            {
                Drawable xImageButton1Icon = typedArray.getDrawable(7);
                imageButton1.setImageDrawable(xImageButton1Icon);
                imageButton1.setVisibility(xImageButton1Icon == null ? View.GONE : View.VISIBLE);

                String xButton1Text = typedArray.getString(8);
                textViewButton1.setText(xButton1Text);
                textViewButton1.setVisibility(xButton1Text == null ? View.GONE : View.VISIBLE);

                String xToolTip1Text = typedArray.getString(9);
                textViewToolTip1.setText(xToolTip1Text);

                boolean xButton1Animation = typedArray.getBoolean(10,true);
                setButtonAnimated(1,xButton1Animation);

                boolean xBadge1Visible = typedArray.getBoolean(11,false);
                setButtonBadgeVisible(1,xBadge1Visible);

                setButtonVisible(1,true);
            }

            if (buttonItems[2].id != null)
            {
                Drawable xImageButton2Icon = typedArray.getDrawable(13);
                imageButton2.setImageDrawable(xImageButton2Icon);
                imageButton2.setVisibility(xImageButton2Icon == null ? View.GONE : View.VISIBLE);

                String xButton2Text = typedArray.getString(14);
                textViewButton2.setText(xButton2Text);
                textViewButton2.setVisibility(xButton2Text == null ? View.GONE : View.VISIBLE);

                String xToolTip2Text = typedArray.getString(15);
                textViewToolTip2.setText(xToolTip2Text);

                boolean xButton2Animation = typedArray.getBoolean(16,true);
                setButtonAnimated(2,xButton2Animation);

                boolean xBadge2Visible = typedArray.getBoolean(17,false);
                setButtonBadgeVisible(2,xBadge2Visible);

                setButtonVisible(2,true);
            }

            if (buttonItems[3].id != null)
            {
                Drawable xImageButton3Icon = typedArray.getDrawable(19);
                imageButton3.setImageDrawable(xImageButton3Icon);
                imageButton3.setVisibility(xImageButton3Icon == null ? View.GONE : View.VISIBLE);

                String xButton3Text = typedArray.getString(20);
                textViewButton3.setText(xButton3Text);
                textViewButton3.setVisibility(xButton3Text == null ? View.GONE : View.VISIBLE);

                String xToolTip3Text = typedArray.getString(21);
                textViewToolTip3.setText(xToolTip3Text);

                boolean xButton3Animation = typedArray.getBoolean(22,true);
                setButtonAnimated(3,xButton3Animation);

                boolean xBadge3Visible = typedArray.getBoolean(23,false);
                setButtonBadgeVisible(3,xBadge3Visible);

                setButtonVisible(3,true);
            }

            // Index 24 holds the clear-search tool tip, following the 24 button attributes at 0 to
            // 23.
            String xSearchToolTip = typedArray.getString(24);
            if (textViewToolTipClearSearch != null)
            {
                textViewToolTipClearSearch.setText(xSearchToolTip);
                setButtonSearchVisible(true);
            }

            // Read as a string and parsed: "true" in any letter case shows the shadow, any other
            // text hides it, and an absent attribute leaves the layout's own visibility.
            String xShadowVisible = typedArray.getString(27);
            if (xShadowVisible != null)
            {
                boolean b = Boolean.parseBoolean(xShadowVisible);
                if(b == false)
                    imageViewShadow.setVisibility(GONE);
                else
                    imageViewShadow.setVisibility(VISIBLE);
            }
            typedArray.recycle();
        }

        // listeners
        if (!isInEditMode())
        {
            // Listeners are only registered outside the editor preview, so the preview shows the
            // layout without any wiring.
            imageViewBack.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onBackButtonPressed();
                }
            });

            imageViewMenu.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onMenuButtonPressed();
                }
            });

            // Each anonymous listener captures its own final ButtonItem, so a click always acts on
            // the slot it was registered for.
            for (int i = 0; i < buttonItems.length; i++)
            {
                final ButtonItem buttonItem = buttonItems[i];

                buttonItem.layoutButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // The flag is checked here because setButtonEnabled only disables the icon
                        // and label, not layoutButton, so the layout still receives clicks.
                        if (buttonItem.isEnabled)
                        {
                            Runnable runnableAction = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The listener and the id are read when the action runs, so a
                                    // listener set or an id changed after init is still honoured.
                                    if (onActionListenerButtons != null)
                                        onActionListenerButtons.onClickButton(buttonItem.id);
                                }
                            };

                            // With animation on, the action is handed to
                            // Utils.performAnimationShake together with the tapped view instead of
                            // being run directly.
                            if (buttonItem.isAnimated)
                                Utils.performAnimationShake(view,null,runnableAction);
                            else
                                runnableAction.run();
                        }
                    }
                });

                buttonItem.layoutButton.setOnLongClickListener(new OnLongClickListener()
                {

                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Returning true consumes the long press, and showToolTip does nothing for
                        // a slot with empty tool tip text.
                        showToolTip(buttonItem.textViewToolTip);
                        return true;
                    }
                });
            }

            editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    boolean handled = false;
                    // Logs every action id, including ones the code below ignores.
                    UtilsDebug.logD(TAG, " action : " + actionId);

                    // An action id of IME_NULL, as the enter key sends, counts as a search request
                    // too. In both cases the event is consumed even when the text is empty, but an
                    // empty query never reaches the listener.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_NULL))
                    {
                        if (editTextSearch.getText().toString().length() > 0)
                        {
                            // The suggestion list and keyboard are closed before notifying, and
                            // the query is read from v, which is this same search field.
                            editTextSearch.dismissDropDown();
                            Utils.setKeyboardVisible(editTextSearch.getContext(), editTextSearch, false);

                            if (onActionListenerSearch != null)
                                onActionListenerSearch.OnPerformSearch(v.getText().toString());
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            editTextSearch.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The cast requires the suggestion adapter to hold String items.
                    String query = (String) parent.getItemAtPosition(position);
                    // Setting the text fires the TextWatcher below, so the listener gets
                    // OnTextChanged with the picked text before OnPerformSearch.
                    editTextSearch.setText(query);
                    Utils.setKeyboardVisible(editTextSearch.getContext(), editTextSearch, false);

                    if (onActionListenerSearch != null)
                        onActionListenerSearch.OnPerformSearch(query);
                }
            });

            editTextSearch.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {
                    // Fires on every change, including setQuery, suggestion picks and the clear
                    // button, and passes the whole current text rather than the changed range.
                    if (onActionListenerSearch != null)
                        onActionListenerSearch.OnTextChanged(editTextSearch.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });

            imageButtonClearSearch.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Clearing is two-step: a press with text empties the field, which reports
                    // OnTextChanged with an empty string, and a press on an empty field reports
                    // OnSearchEnded; the layout type is not changed here.
                    if (editTextSearch.getText().length() > 0)
                    {
                        editTextSearch.setText("");
                    }
                    else
                    {
                        if (onActionListenerSearch != null)
                            onActionListenerSearch.OnSearchEnded();
                    }
                }
            });

            imageButtonClearSearch.setOnLongClickListener(new OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    showToolTip(textViewToolTipClearSearch);
                    return true;
                }
            });

        }

    }

    /**
     * A set back/menu listener takes precedence; otherwise the context must be an Activity, since
     * the cast would throw a ClassCastException for any other context.
     */
    public void onBackButtonPressed()
    {
        if(onActionListenerBackMenu != null)
            onActionListenerBackMenu.onClickButtonBack();
        else
        {
            Activity activity = (Activity) context;
            activity.onBackPressed();
        }
    }

    public void onMenuButtonPressed()
    {
        // Without a listener the menu icon does nothing, unlike the back icon's fallback.
        if(onActionListenerBackMenu != null)
            onActionListenerBackMenu.onClickButtonMenu();
    }

    // Title & Sub Title & Icon

    public RelativeLayout getTitleContainer()
    {
        return layoutTitleContainer;
    }

    public void setTitle(String title)
    {
        textViewTitle.setText(title);
    }

    public TextView getTitle()
    {
        return textViewTitle;
    }

    /** Shows or hides the whole title block (title and subtitle). */
    public void setMainTitleVisible(boolean isVisible)
    {
        layoutTitleContainer.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * Hides only the title text; setMainTitleVisible hides title and subtitle together.
     */
    public void setTitleVisible(boolean isVisible)
    {
        if(isVisible)
            textViewTitle.setVisibility(VISIBLE);
        else
            textViewTitle.setVisibility(GONE);
    }

    public void setSubTitle(String subTitle)
    {
        textViewSubTitle.setText(subTitle);
    }

    public TextView getSubTitle()
    {
        return textViewSubTitle;
    }

    public void setSubTitleVisible(boolean isVisible)
    {
        if(isVisible)
            textViewSubTitle.setVisibility(VISIBLE);
        else
            textViewSubTitle.setVisibility(GONE);
    }

    /**
     * The user id and url go straight to componentIconUser, and the url is first set to an empty
     * string and then to the given value.
     */
    public void setIcon(String userId, String url)
    {
        componentIconUser.setUserId(userId);
        componentIconUser.setIconUrl("");
        componentIconUser.setIconUrl(url);
    }

    public ComponentIconUser getIcon()
    {
        return componentIconUser;
    }

    public void setIconVisible(boolean isVisible)
    {
        if(isVisible)
            componentIconUser.setVisibility(VISIBLE);
        else
            componentIconUser.setVisibility(GONE);
    }

    // Buttons

    public interface OnActionListenerBackMenu
    {
        void onClickButtonBack();
        void onClickButtonMenu();
    }

    /**
     * Holds a single listener; setting a new one replaces the old, and null restores the Activity
     * back fallback.
     */
    private OnActionListenerBackMenu onActionListenerBackMenu = null;

    public void setOnActionListenerBackMenu(OnActionListenerBackMenu onActionListener)
    {
        onActionListenerBackMenu = onActionListener;
    }

    public interface OnActionListenerButtons
    {
        void onClickButton(String itemId);
    }

    /**
     * Single listener for all four slots; it tells them apart by the id string it receives.
     */
    private OnActionListenerButtons onActionListenerButtons = null;

    public void setOnActionListenerButtons(OnActionListenerButtons onActionListener)
    {
        onActionListenerButtons = onActionListener;
    }

    /**
     * Inner holder tying one slot's views to its state; fields are public and mutable, so changing
     * id directly changes both id lookups and the id sent on click.
     */
    public class ButtonItem
    {
        public int index;
        public String id;
        public RelativeLayout layoutButton;
        public ImageButton imageButton;
        public TextView textViewButton;
        public TextView textViewToolTip;
        public ImageView imageViewBadge;
        public boolean isVisible;
        public boolean isEnabled;
        public boolean isAnimated;
        public boolean isBadgeVisible;

        public ButtonItem(int index, String id, RelativeLayout layoutButton, ImageButton imageButton, TextView textViewButton, TextView textViewToolTip, ImageView imageViewBadge)
        {
            this.index = index;
            this.id = id;
            this.layoutButton = layoutButton;
            this.imageButton = imageButton;
            this.textViewButton = textViewButton;
            this.textViewToolTip = textViewToolTip;
            this.imageViewBadge = imageViewBadge;

            // Defaults only; init hides every slot right after creation, so isVisible is false
            // until a slot is shown.
            this.isVisible = true;
            this.isEnabled = true;
            this.isAnimated = true;
            this.isBadgeVisible = false;
        }
    }

    /**
     * Tool tips with empty text are skipped, so slots without tool tip text ignore the long press.
     */
    public void showToolTip(TextView textView)
    {
        if(textView.getText().toString().length() > 0)
        {
            Utils.showToolTip(context, textView);
        }
    }

    /**
     * Linear scan over the four slots; unset slots are skipped, the first match wins if two slots
     * share an id, and null is returned when none match.
     */
    private ButtonItem getButtonItemById(String id)
    {
        for (int i = 0; i < buttonItems.length; i++)
            if ((buttonItems[i].id != null) && (buttonItems[i].id.equals(id)))
                return buttonItems[i];
        return null;
    }

    /**
     * The index must be 0 to 3, or the array access throws. Hiding also zeroes the tool tip alpha,
     * while showing leaves alpha as it was.
     */
    public void setButtonVisible(int buttonIndex, boolean isVisible)
    {
        buttonItems[buttonIndex].isVisible = isVisible;

        if (!isVisible)
        {
            buttonItems[buttonIndex].layoutButton.setVisibility(GONE);
            buttonItems[buttonIndex].textViewToolTip.setVisibility(GONE);
            buttonItems[buttonIndex].textViewToolTip.setAlpha(0);
        }
        else
        {
            buttonItems[buttonIndex].layoutButton.setVisibility(VISIBLE);
            // The tool tip view is made visible only when it has text, so slots without tool tips
            // keep it gone.
            if (buttonItems[buttonIndex].textViewToolTip.length() > 0)
                buttonItems[buttonIndex].textViewToolTip.setVisibility(VISIBLE);
        }
    }

    public void setButtonVisible(String buttonId, boolean isVisible)
    {
        ButtonItem buttonItem = getButtonItemById(buttonId);

        if (buttonItem == null)
            return; // id not found.

        setButtonVisible(buttonItem.index, isVisible);
    }

    /**
     * Sets the flag read by the click listener and greys out icon and label; the long-press tool
     * tip still works while disabled.
     */
    public void setButtonEnabled(int buttonIndex, boolean isEnabled)
    {
        buttonItems[buttonIndex].isEnabled = isEnabled;
        buttonItems[buttonIndex].imageButton.setEnabled(isEnabled);
        buttonItems[buttonIndex].textViewButton.setEnabled(isEnabled);
    }

    public void setButtonEnabled(String buttonId, boolean isEnabled)
    {
        ButtonItem buttonItem = getButtonItemById(buttonId);

        if (buttonItem == null)
            return; // id not found.

        setButtonEnabled(buttonItem.index, isEnabled);
    }

    public void setButtonAnimated(int buttonIndex, boolean isAnimated)
    {
        buttonItems[buttonIndex].isAnimated = isAnimated;
    }

    public void setButtonAnimated(String buttonId, boolean isAnimated)
    {
        ButtonItem buttonItem = getButtonItemById(buttonId);

        if (buttonItem == null)
            return; // id not found.

        setButtonAnimated(buttonItem.index, isAnimated);
    }

    /**
     * The blinking animation is loaded and started on each call with true, so repeating the call
     * restarts it; hiding clears it.
     */
    public void setButtonBadgeVisible(int buttonIndex, boolean isVisible)
    {
        buttonItems[buttonIndex].isBadgeVisible = isVisible;

        if(isVisible)
        {
            buttonItems[buttonIndex].imageViewBadge.setVisibility(VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.appear_dissapear_infinite);
            buttonItems[buttonIndex].imageViewBadge.startAnimation(animation);
        }
        else
        {
            buttonItems[buttonIndex].imageViewBadge.setVisibility(GONE);
            buttonItems[buttonIndex].imageViewBadge.clearAnimation();
        }
    }

    public void setButtonBadgeVisible(String buttonId, boolean isVisible)
    {
        ButtonItem buttonItem = getButtonItemById(buttonId);

        if (buttonItem == null)
            return; // id not found.

        setButtonBadgeVisible(buttonItem.index, isVisible);
    }

    /**
     * Has no not-found check, so the id must match a configured slot.
     */
    public ButtonItem getButton(String buttonId)
    {
        ButtonItem buttonItem = getButtonItemById(buttonId);
        int itemIdIndex = buttonItem.index;

        return getButton(itemIdIndex);
    }

    /**
     * Returns the live item, not a copy, so changes to its fields affect later clicks and lookups.
     */
    public ButtonItem getButton(int buttonIndex)
    {
        ButtonItem buttonItem = buttonItems[buttonIndex];
        return buttonItem;
    }

    /**
     * Handles the clear-search button and its tool tip the same way setButtonVisible handles a
     * button slot.
     */
    public void setButtonSearchVisible(boolean isVisible)
    {
        if (!isVisible)
        {
            imageButtonClearSearch.setVisibility(GONE);
            textViewToolTipClearSearch.setVisibility(GONE);
            textViewToolTipClearSearch.setAlpha(0);
        }
        else
        {
            imageButtonClearSearch.setVisibility(VISIBLE);
            if (textViewToolTipClearSearch.length() > 0)
                textViewToolTipClearSearch.setVisibility(VISIBLE);
        }
    }

    /**
     * Calling with SEARCH raises the keyboard and notifies OnSearchStarted every time, even when
     * the bar is already in SEARCH.
     */
    public void setLayoutType(LayoutType xType)
    {
        layoutType = xType;

        switch (layoutType)
        {
            case BUTTONS:
            {
                layoutButtons.setVisibility(VISIBLE);
                layoutSearch.setVisibility(GONE);
                setKeyboardVisible(false);
                break;
            }
            case SEARCH:
            {
                layoutButtons.setVisibility(GONE);
                layoutSearch.setVisibility(VISIBLE);
                setKeyboardVisible(true);
                if (onActionListenerSearch != null)
                    onActionListenerSearch.OnSearchStarted();
                break;
            }
        }
    }

    public LayoutType getLayoutType()
    {
        return layoutType;
    }

    /**
     * For NONE the whole back area is hidden as well as both icons, so it takes no space.
     */
    public void setBackMenuType(BackMenuType xType)
    {
        backMenuType = xType;

        switch (backMenuType)
        {
            case BACK:
            {
                layoutBackMenu.setVisibility(VISIBLE);
                imageViewBack.setVisibility(VISIBLE);
                imageViewMenu.setVisibility(GONE);
                break;
            }
            case MENU:
            {
                layoutBackMenu.setVisibility(VISIBLE);
                imageViewBack.setVisibility(GONE);
                imageViewMenu.setVisibility(VISIBLE);
                break;
            }
            case NONE:
            {
                layoutBackMenu.setVisibility(GONE);
                imageViewBack.setVisibility(GONE);
                imageViewMenu.setVisibility(GONE);
                break;
            }
        }
    }

    public BackMenuType getBackMenuType()
    {
        return backMenuType;
    }

    /**
     * Skipped in the editor preview; otherwise the flag is passed straight to
     * Utils.setKeyboardVisible for the search field.
     */
    public void setKeyboardVisible(boolean active)
    {
        if (!isInEditMode())
        {
            if (active)
                Utils.setKeyboardVisible(editTextSearch.getContext(), editTextSearch, true);
            else
                Utils.setKeyboardVisible(editTextSearch.getContext(), editTextSearch, false);
        }
    }

    /**
     * Suggestions picked from this adapter are cast to String, so its items must be Strings.
     */
    public void setSuggestionAdapter(ArrayAdapter adapter)
    {
        editTextSearch.setAdapter(adapter);
    }

    /**
     * The query must not be null, since its length is read to place the cursor at the end. Setting
     * it fires OnTextChanged.
     */
    public void setQuery(String urlQuery)
    {
        editTextSearch.setText(urlQuery);
        editTextSearch.setSelection(urlQuery.length());
    }

    /**
     * Returns the current field text, which is an empty string when nothing is entered.
     */
    public String getQuery()
    {
        return editTextSearch.getText().toString();
    }

    public AutoCompleteTextView getEditText()
    {
        return editTextSearch;
    }

    /**
     * OnSearchStarted comes from setLayoutType(SEARCH), OnTextChanged from every text edit,
     * OnPerformSearch from a non-empty search key, a picked suggestion or callPerformSearch, and
     * OnSearchEnded from the clear button on an empty field.
     */
    public interface OnActionListenerSearch
    {
        void OnSearchStarted();
        void OnTextChanged(String query);
        void OnPerformSearch(String query);
        void OnSearchEnded();
    }

    /**
     * Single search listener shared by the editor action, suggestion, text and clear listeners;
     * null turns all notifications off.
     */
    private OnActionListenerSearch onActionListenerSearch = null;

    public void setOnActionListenerSearch(OnActionListenerSearch onActionListener)
    {
        onActionListenerSearch = onActionListener;
    }

    /**
     * Notifies the listener directly without changing the field text or hiding the keyboard.
     */
    public void callPerformSearch(String urlQuery)
    {
        if (onActionListenerSearch != null)
            onActionListenerSearch.OnPerformSearch(urlQuery);
    }

    /**
     * Writes the same field as setOnActionListenerSearch, so whichever of the two is called last
     * wins.
     */
    public void setActionListenerSearch(OnActionListenerSearch onActionListener)
    {
        onActionListenerSearch = onActionListener;
    }
}
