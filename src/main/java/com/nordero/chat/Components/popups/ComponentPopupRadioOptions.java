/*
 * Shows a single-choice popup with a title, a list of ComponentBackupRadioItem rows, and OK and
 * Cancel buttons. set() builds one row per option string and checks the row at the given index.
 * Tapping a row reports it and keeps exactly one row checked. OK hides the popup and reports the
 * index of the first checked row, or -1 if none is checked, while Cancel hides it and reports
 * nothing but the cancel.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordero.chat.Components.backup.ComponentBackupRadioItem;
import com.nordero.chat.R;

public class ComponentPopupRadioOptions extends ComponentPopup {
    public interface OnActionListener {
        void onClickItem(int index);
        void onClickButtonOk(int index);
        void onClickButtonCancel();
    }
    private TextView textViewTitle;
    private LinearLayout layoutOptions;
    private Button buttonOk;
    private Button buttonCancel;
    private OnActionListener onActionListener = null;

    public ComponentPopupRadioOptions(Context context) {
        super(context);
    }

    public ComponentPopupRadioOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupRadioOptions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_radio_options, this, true);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        layoutOptions = (LinearLayout) findViewById(R.id.layoutOptions);
        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        if (!isInEditMode()) {
            // Starts the options list empty; set() only appends, so rows from each set() call add
            // to those already present.
            layoutOptions.removeAllViews();
            buttonOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    // Stays -1 when no row is checked.
                    int index = -1;
                    // The first checked row wins, and children that are not radio items are
                    // skipped.
                    for (int i = 0; i < layoutOptions.getChildCount(); i++) {
                        View view = layoutOptions.getChildAt(i);
                        if (view instanceof ComponentBackupRadioItem) {
                            ComponentBackupRadioItem option = (ComponentBackupRadioItem) view;
                            boolean isChecked = option.getIsChecked();
                            if (isChecked) {
                                index = option.getItemIndex();
                                break;
                            }
                        }
                    }
                    if (onActionListener != null) {
                        onActionListener.onClickButtonOk(index);
                    }
                }
            });
            buttonCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    if (onActionListener != null) {
                        onActionListener.onClickButtonCancel();
                    }
                }
            });
        }
    }

    /**
     * A radioSelectedIndex outside 0 to options.length - 1, for example -1, leaves every row
     * unchecked.
     */
    public void set(String title, String[] options, int radioSelectedIndex) {
        textViewTitle.setText(title);
        // loop options and add views
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            boolean checked = (i == radioSelectedIndex);
            // create
            final ComponentBackupRadioItem optionItem = new ComponentBackupRadioItem(context);
            optionItem.setOptionTitle(option);
            // The stored index is the position in this call's array, and both onClickItem and
            // onClickButtonOk report that value.
            optionItem.setItemIndex(i);
            optionItem.setCheckRadioButton(checked);
            optionItem.setOnActionListener(new ComponentBackupRadioItem.OnActionListener() {
                @Override
                public void onItemClicked(ComponentBackupRadioItem item) {
                    // The checked state is read before any change, and onClickItem fires on every
                    // tap, including a tap on the row that is already checked.
                    boolean isChecked = item.getIsChecked();
                    if (onActionListener != null) {
                        onActionListener.onClickItem(optionItem.getItemIndex());
                    }
                    // Tapping an unchecked row clears all rows and then checks that one. Tapping
                    // the checked row changes nothing, so a choice cannot be cleared. Example:
                    // options A, B, C with index 1; tapping C reports onClickItem(2) and leaves C
                    // alone checked, and OK then reports 2.
                    if (!isChecked) {
                        for (int i = 0; i < layoutOptions.getChildCount(); i++) {
                            View view = layoutOptions.getChildAt(i);
                            if (view instanceof ComponentBackupRadioItem) {
                                ((ComponentBackupRadioItem) view).setCheckRadioButton(false);
                            }
                        }
                        item.setCheckRadioButton(true);
                    }
                }
            });
            layoutOptions.addView(optionItem);
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
