/*
 * Shows a dismissible preview card for a link, with title, URL, description, image and a progress
 * bar, sliding it in and out from the bottom. Callers fill the fields through setters, toggle the
 * image and progress bar, and call showLinkPreview or hideLinkPreview, each of which acts only
 * when the current visibility calls for it. The close icon does not hide the card; it only
 * notifies the listener, and the caller decides what follows. Cancellation is tracked in the
 * isCanceled flag, which init sets to false at runtime and which otherwise changes only through
 * setIsLinkPreviewCanceled.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;

public class ComponentLinkPreview extends RelativeLayout {

  // Private properties
  private Context context;
  private CustomImageView customImageViewLinkPreview;
  private TextView textViewTitleLinkPreview;
  private TextView textViewUrlLinkPreview;
  private TextView textViewDescription;
  private ImageView imageViewClose;
  private ProgressBar progressBarLinkPreview;
  /**
   * Set to false in init outside the layout editor. After that it changes only through
   * setIsLinkPreviewCanceled.
   */
  private Boolean isCanceled;

  // Listener
  private OnActionListener onActionListener;

  // Listeners
  public interface OnActionListener {
    /**
     * Called when the close icon is tapped. The card stays as it is, so the listener must hide it
     * if that is wanted.
     */
    void OnClickCloseButton();
  }

  // Constructors
  public ComponentLinkPreview(@NonNull Context context) {
    this(context, null, 0);
  }

  public ComponentLinkPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ComponentLinkPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
    super(context, attrs, defStyle);

    // Initialize the view
    init(context, attrs, defStyle);
  }

  // Methods
  public void init(Context context, AttributeSet attrs, int defStyle) {

    // Initialize vars
    this.context = context;
    this.onActionListener = null;

    // Inflate the view
    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing true attaches the inflated views as children of this layout, so the findViewById
    // lookups below resolve against them.
    layoutInflater.inflate(R.layout.component_link_preview, this, true);

    // Get references
    customImageViewLinkPreview = (CustomImageView) findViewById(R.id.customImageViewLinkPreview);
    textViewTitleLinkPreview = (TextView) findViewById(R.id.titleLinkPreview);
    textViewUrlLinkPreview = (TextView) findViewById(R.id.urlLinkPreview);
    textViewDescription = (TextView) findViewById(R.id.descriptionLinkPreview);
    imageViewClose = (ImageView) findViewById(R.id.closeLinkPreview);
    progressBarLinkPreview = (ProgressBar) findViewById(R.id.progressBarLinkPreview);

    // Code to execute only if is not in edit mode
    if (isInEditMode()) {
      // In the layout editor, stop before the flag and the close listener are set up.
      return;
    }

    // Get values
    isCanceled = false;

    // Close properties
    imageViewClose.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener set, tapping close does nothing at all.
        if(onActionListener != null){
          onActionListener.OnClickCloseButton();
        }
      }
    });
  }

  public void setTitleLinkPreview(String linkTitle) {
    textViewTitleLinkPreview.setText(linkTitle);
  }

  public void setUrlLinkPreview(String linkUrl) {
    textViewUrlLinkPreview.setText(linkUrl);
  }
  public void setDescriptionLinkPreview(String linkDescription) {
    textViewDescription.setText(linkDescription);
  }

  public void setImageLinkPreview(String linkImageUrl) {
    customImageViewLinkPreview.setUrl(linkImageUrl, null, 0, 0, null);
  }

  /**
   * Acts only when the card is GONE, so a card that is VISIBLE or INVISIBLE is left alone. It sets
   * VISIBLE directly after calling performAnimation, while hideLinkPreview sets GONE only inside
   * its callback.
   */
  public void showLinkPreview() {

    // Show link preview
    if (this.getVisibility() == GONE) {

      // Show animation
      Utils.performAnimation(R.anim.slide_in_from_bottom, this, null, new Runnable() {
        @Override
        public void run() {

          // Clear animation
          clearAnimation();
        }
      });

      // Set visible
      setVisibility(VISIBLE);
    }
  }

  /**
   * Acts only when the card is VISIBLE. GONE is applied in the callback given to performAnimation,
   * so the card keeps its visibility until that callback runs, and then the animation is cleared.
   */
  public void hideLinkPreview() {

    // Hide link preview
    if (this.getVisibility() == VISIBLE) {

      // Hide animation
      Utils.performAnimation(R.anim.slide_out_to_bottom, this, null, new Runnable() {
        @Override
        public void run() {

          // Set gone
          setVisibility(GONE);

          // Clear animation
          clearAnimation();
        }
      });
    }
  }

  /**
   * false uses GONE, so the hidden image frees its space in the layout.
   */
  public void setImageVisibility(boolean visibility) {
    if (visibility) {
      customImageViewLinkPreview.setVisibility(VISIBLE);
    } else {
      customImageViewLinkPreview.setVisibility(GONE);
    }
  }

  public void setProgressBarVisibility(boolean visibility) {
    if (visibility) {
      progressBarLinkPreview.setVisibility(VISIBLE);
    } else {
      progressBarLinkPreview.setVisibility(GONE);
    }
  }

  /**
   * Returns the View visibility constant, which is VISIBLE or GONE once set through
   * setProgressBarVisibility.
   */
  public int getProgressBarVisibility() {
    return progressBarLinkPreview.getVisibility();
  }

  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
  }

  /**
   * Returns the flag set by setIsLinkPreviewCanceled, and false when none has been set since init.
   */
  public boolean isLinkPreviewCanceled() {
    return isCanceled;
  }

  public void setIsLinkPreviewCanceled(boolean isCanceled) {
    this.isCanceled = isCanceled;
  }
}
