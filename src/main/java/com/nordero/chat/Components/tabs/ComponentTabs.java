/*
 * A horizontally scrolling strip of ComponentTab headers with single selection. addTab builds each
 * tab, copies the six colors read from XML attributes into it, and adds it both to the header
 * layout and to listComponentTab, whose order defines tab indices. A click routes through
 * setSelectedTab, which marks that one tab selected, scrolls the strip toward it and reports the
 * index to the OnActionListener. On the first changed layout that has tabs, onLayout widens the
 * titles so that a short row fills the visible width.
 */
package com.nordero.chat.Components.tabs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

import java.util.ArrayList;

public class ComponentTabs extends LinearLayout {

    /**
     * Milliseconds; used only when a selection is animated.
     */
    static final int ANIMATION_DURATION=500;

    private Context context;
    private RelativeLayout layoutTabsMain;
    private HorizontalScrollView scrollViewTabsHeaders;
    private LinearLayout layoutTabsHeaders;

    private int tabsTitleColorSelected;
    private int tabsLineColorSelected;
    private int tabsBackgroundColorSelected;

    private int tabsTitleColorUnselected;
    private int tabsLineColorUnselected;
    private int tabsBackgroundColorUnselected;

    /**
     * Set once the width padding in onLayout has run; nothing in this class clears it, so padding
     * happens at most once per view, even after removeAllTabs and new tabs.
     */
    private boolean isLayoutHasBeenFixed;

    private ArrayList<ComponentTab> listComponentTab;
    private ComponentTab selectedTab;

    private OnActionListener onActionListener = null;

    public ComponentTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public ComponentTabs(Context context) {
        this(context, null, 0);
    }

    public ComponentTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context=context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.component_tabs,this,true);

        layoutTabsMain=view.findViewById(R.id.layoutTabsMain);
        scrollViewTabsHeaders=view.findViewById(R.id.scrollViewTabsHeaders);
        layoutTabsHeaders=view.findViewById(R.id.layoutTabsHeaders);

        // Reads six color strings by index in styleable order: title, line and background for the
        // selected state, then the same three for the unselected state. Each goes through
        // Color.parseColor, so it needs a form such as "#RRGGBB". Without attrs the fields stay 0,
        // which is fully transparent.
        if(attrs!=null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.componentTabs);
            String strTitleColorSelected=typedArray.getString(0);
            tabsTitleColorSelected=Color.parseColor(strTitleColorSelected);
            String strLineColorSelected=typedArray.getString(1);
            tabsLineColorSelected=Color.parseColor(strLineColorSelected);
            String strBackgroundColorSelected=typedArray.getString(2);
            tabsBackgroundColorSelected=Color.parseColor(strBackgroundColorSelected);
            String strTitleColorUnselected=typedArray.getString(3);
            tabsTitleColorUnselected=Color.parseColor(strTitleColorUnselected);
            String strLineColorUnselected=typedArray.getString(4);
            tabsLineColorUnselected=Color.parseColor(strLineColorUnselected);
            String strBackgroundColorUnselected=typedArray.getString(5);
            tabsBackgroundColorUnselected=Color.parseColor(strBackgroundColorUnselected);
            typedArray.recycle();
        }

        // In the layout editor preview, 100 sample tabs are added so the strip shows scrolling
        // content.
        if(isInEditMode()) {
            listComponentTab=new ArrayList<>();
            selectedTab=null;

            for(int i=0; i<100; i++) {
                addTab("Tab "+i);
            }
        } else {
            listComponentTab=new ArrayList<>();
            selectedTab=null;
            isLayoutHasBeenFixed=false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int start, int top, int right, int bottom) {
        super.onLayout(changed,start,top,right,bottom);

        // Runs only outside the editor, on a pass whose bounds changed, and only once tabs exist,
        // so the titles already have measured widths.
        if (!isInEditMode() && changed && !isLayoutHasBeenFixed && listComponentTab.size()>0) {
            isLayoutHasBeenFixed=true;

            int tabsWidthTotal=0;

            for(int i=0; i<listComponentTab.size(); i++) {
                ComponentTab componentTab=listComponentTab.get(i);
                TextView textViewTitle=componentTab.getTextViewTitle();
                tabsWidthTotal+=textViewTitle.getWidth();
            }

            int tabswidthNeeded=scrollViewTabsHeaders.getWidth();

            // Example: three 200 px titles in a 1000 px scroll view total 600, so each title gets
            // (1000-600)/3 = 133 px more, and integer division drops the leftover 1 px. When the
            // titles already reach the full width they keep their size and the strip scrolls.
            if (tabsWidthTotal<tabswidthNeeded) {
                int add=(tabswidthNeeded-tabsWidthTotal)/listComponentTab.size();
                for(int i=0; i<listComponentTab.size(); i++) {
                    ComponentTab componentTab=listComponentTab.get(i);
                    TextView textViewTitle=componentTab.getTextViewTitle();
                    textViewTitle.setWidth(textViewTitle.getWidth()+add);
                }
            }
        }
    }

    public void addTab(String title) {
        addTab(title,null,null);
    }

    public void addTab(Drawable drawableSelected, Drawable drawableDisabled) {
        addTab("",drawableSelected,drawableDisabled);
    }

    private void addTab(String title, Drawable drawableSelected, Drawable drawableDisabled) {
        ComponentTab componentTab=new ComponentTab(context);

        componentTab.setTitle(title);
        componentTab.setIcon(drawableSelected,drawableDisabled);
        componentTab.setTitleColorSelected(tabsTitleColorSelected);
        componentTab.setLineColorSelected(tabsLineColorSelected);
        componentTab.setBackgroundColorSelected(tabsBackgroundColorSelected);
        componentTab.setTitleColorUnselected(tabsTitleColorUnselected);
        componentTab.setLineColorUnselected(tabsLineColorUnselected);
        componentTab.setBackgroundColorUnselected(tabsBackgroundColorUnselected);
        componentTab.setIsSelected(false);

        componentTab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ComponentTabs.this.setSelectedTab((ComponentTab)v,true,true);
            }
        });

        // Weight 1 lets each tab take an equal share of any extra width the header layout hands
        // out.
        componentTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));

        layoutTabsHeaders.addView(componentTab);

        listComponentTab.add(componentTab);

        // Selecting index 0 after every add means only the first addition changes the selection
        // and calls the listener. Later additions find tab 0 already selected and return early
        // because isIgnoreSameSelection is true, so the new tab stays unselected. If another tab
        // was selected, adding a tab moves the selection back to tab 0.
        ComponentTab tab=listComponentTab.get(0);
        setSelectedTab(tab,false,true);
    }

    /**
     * Clears the list, the selection and the views without calling the listener; afterwards
     * getSelectedTabIndex returns -1.
     */
    public void removeAllTabs() {
        listComponentTab.clear();
        selectedTab=null;
        layoutTabsHeaders.removeAllViews();
    }

    /**
     * Does nothing when the tab is already selected, unless isIgnoreSameSelection is false, which
     * reapplies the states and calls the listener again. A tab not in the list is ignored. The two
     * loops unselect every other tab, so exactly one stays selected.
     */
    public void setSelectedTab(ComponentTab componentTab, boolean isAnimated, boolean isIgnoreSameSelection) {
        if (selectedTab!=componentTab || !isIgnoreSameSelection) {
            int currentIndex=listComponentTab.indexOf(componentTab);
            if (currentIndex!=-1) {

                selectedTab=componentTab;

                for(int i=0;i<currentIndex; i++) {
                    ComponentTab currentComponentTab = listComponentTab.get(i);
                    currentComponentTab.setIsSelected(false);
                }

                for(int i=currentIndex+1;i<listComponentTab.size(); i++) {
                    ComponentTab currentComponentTab = listComponentTab.get(i);
                    currentComponentTab.setIsSelected(false);
                }

                componentTab.setIsSelected(true);

                // The scroll target puts the tab's left edge 10% of the header layout's width in
                // from the strip's left edge: a tab at left 600 in a 1000 px layout gives scrollX
                // 500.
                int viewX=componentTab.getLeft()-(int)(((View)componentTab.getParent()).getWidth()*0.1);
                int duration=0;
                // An unanimated change still runs through the AnimatorSet, with duration 0.
                if (isAnimated) {
                    duration=ANIMATION_DURATION;
                }

                ObjectAnimator xTranslate = ObjectAnimator.ofInt(scrollViewTabsHeaders, "scrollX", viewX);

                AnimatorSet animators = new AnimatorSet();
                animators.setDuration(duration);
                animators.playTogether(xTranslate);
                animators.start();

                // The index reported follows listComponentTab order.
                if (onActionListener !=null) {
                    onActionListener.onSelectionChanged(currentIndex);
                }
            }
        }
    }

    public void setSelectedTab(int index,boolean isAnimated) {
        setSelectedTab(index,isAnimated,true);
    }

    public void setSelectedTab(int index, boolean isAnimated, boolean isIgnoreSameSelection) {
        // Out-of-range indices are ignored here. setTabTitle, setTabIcon, getTab and
        // setBadgeVisible pass the index straight to ArrayList.get, which throws
        // IndexOutOfBoundsException instead.
        if (index>=0 && index<listComponentTab.size()) {
            ComponentTab componentTab=listComponentTab.get(index);
            setSelectedTab(componentTab,isAnimated,isIgnoreSameSelection);
        }
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int getSelectedTabIndex() {
        return listComponentTab.indexOf(selectedTab);
    }

    public void setOnActionListener(OnActionListener onActionListener){
        this.onActionListener =onActionListener;
    }

    public void setTabTitle(int index, String title){
        ComponentTab componentTab=listComponentTab.get(index);
        componentTab.setTitle(title);
    }

    public void setTabIcon(int index, Drawable drawableSelected, Drawable drawableDisabled) {
        ComponentTab componentTab=listComponentTab.get(index);
        componentTab.setIcon(drawableSelected,drawableDisabled);
    }

    public ArrayList<ComponentTab> getTabs() {
        // Returns the internal list itself, not a copy. Changing it does not touch the header
        // views, so indices stop matching what is shown.
        return listComponentTab;
    }

    public ComponentTab getTab(int i) {
        return listComponentTab.get(i);
    }

    public void setBadgeVisible(int index,boolean visibile) {
        ComponentTab componentTab=listComponentTab.get(index);
        componentTab.setBadgeVisible(visibile);
    }

    /**
     * Called from setSelectedTab after the new states are applied. This covers clicks,
     * programmatic selection and the first addTab.
     */
    public interface OnActionListener {
        void onSelectionChanged(int index);
    }
}
