/*
 * Shows a picture-action popup with a title and three optional rows: pick from gallery, take a
 * picture, and remove the picture. init wires each row to hide the popup and then call the
 * matching OnActionListener method, if a listener is set. Tapping layoutMain only hides the popup.
 * Callers choose which rows appear with the three visibility setters and set the title text before
 * showing.
 */
package com.nordero.chat.Components.popups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentPopupPictureAdd extends ComponentPopup {
    /**
     * The popup calls exactly one of these methods per row tap, always after it has hidden itself.
     */
    public interface OnActionListener {
        void onButtonClickedFromGallery();
        void onButtonClickedTakePicture();
        void onButtonClickedRemove();
    }
    private RelativeLayout layoutMain;
    private TextView textViewTitle;
    private RelativeLayout layoutFromGallery;
    private RelativeLayout layoutTakePicture;
    private RelativeLayout layoutRemovePicture;
    private OnActionListener onActionListener = null;

    public ComponentPopupPictureAdd(Context context) {
        super(context);
    }

    public ComponentPopupPictureAdd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentPopupPictureAdd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_popup_picture_add, this, true);
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        layoutFromGallery = (RelativeLayout) findViewById(R.id.layoutFromGallery);
        layoutTakePicture = (RelativeLayout) findViewById(R.id.layoutTakePicture);
        layoutRemovePicture = (RelativeLayout) findViewById(R.id.layoutRemovePicture);
        if (!isInEditMode()) {
            // Tapping layoutMain hides the popup without calling any listener method.
            layoutMain.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                }
            });
            layoutFromGallery.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding comes first, so the callback runs with the popup already hidden; with
                    // no listener set, a tap just closes the popup.
                    ComponentPopup.hide();
                    if (onActionListener != null) {
                        onActionListener.onButtonClickedFromGallery();
                    }
                }
            });
            layoutTakePicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    if (onActionListener != null) {
                        onActionListener.onButtonClickedTakePicture();
                    }
                }
            });
            layoutRemovePicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComponentPopup.hide();
                    if (onActionListener != null) {
                        onActionListener.onButtonClickedRemove();
                    }
                }
            });
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * The title is set as plain text and is not parsed as HTML.
     */
    public void setTitle(String text) {
        textViewTitle.setText(text);
    }

    /**
     * GONE removes the row from the layout, so the remaining rows close up instead of leaving a
     * gap; this setter and the two below work the same way.
     */
    public void setButtonFromGalleryVisible(boolean visible) {
        if (visible) {
            layoutFromGallery.setVisibility(RelativeLayout.VISIBLE);
        } else {
            layoutFromGallery.setVisibility(RelativeLayout.GONE);
        }
    }

    public void setButtonTakePictureVisible(boolean visible) {
        if (visible) {
            layoutTakePicture.setVisibility(RelativeLayout.VISIBLE);
        } else {
            layoutTakePicture.setVisibility(RelativeLayout.GONE);
        }
    }

    public void setButtonRemoveVisible(boolean visible) {
        if (visible) {
            layoutRemovePicture.setVisibility(RelativeLayout.VISIBLE);
        } else {
            layoutRemovePicture.setVisibility(RelativeLayout.GONE);
        }
    }
}
