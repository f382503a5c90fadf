/*
 * Rating popup with five star images. show attaches it through the base popup, maps the star views
 * to rating order (reversed when setIsRTL(true) was called before show) and plays a chained fill
 * animation. A touch on a star first previews a rating, then commits it. A commit removes every
 * star's touch listener, stores a do-not-show flag, sends tracking events and, after about one
 * second, reports the rating to the listener through onRateFinished on the UI thread. A tap on the
 * blurred background goes to onBlurredClick, and hiding is left to the listener.
 */
package com.nordero.chat.Components.popups;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.nordero.chat.Utils.UtilsTracking;

public class ComponentPopupAppRate01 extends ComponentPopup {

	private RelativeLayout blurredContainer;
	private LinearLayout picContainer;
	private ImageView imageViewStar1;
	private ImageView imageViewStar2;
	private ImageView imageViewStar3;
	private ImageView imageViewStar4;
	private ImageView imageViewStar5;
	
	/**
	 * Stars in rating order: rating n fills stars[0] to stars[n-1]. show fills this array, so
	 * setRating and the animation rely on show having run.
	 */
	private ImageView[] stars;
	private boolean isRTL;
	/**
	 * Fields given an initializer here are assigned again after init returns, because init runs
	 * from the base constructor before this class's initializers. That is why the views set in
	 * init have none.
	 */
	private int committedRating = 0;
	
	private OnActionListener onActionListener = null;
	
	public ComponentPopupAppRate01(Context context) { super(context); }
	public ComponentPopupAppRate01(Context context, AttributeSet attrs) { super(context, attrs); }
    public ComponentPopupAppRate01(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
    	super.init(context, attrs, defStyle);
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_popup_app_rate_01, this, true);
                		
        blurredContainer	= (RelativeLayout)	findViewById(R.id.blurredContainer);
        picContainer 		= (LinearLayout) 	findViewById(R.id.picContainer);
        imageViewStar1 		= (ImageView) 		findViewById(R.id.imageViewStar1);
        imageViewStar2 		= (ImageView) 		findViewById(R.id.imageViewStar2);
        imageViewStar3 		= (ImageView) 		findViewById(R.id.imageViewStar3);
        imageViewStar4 		= (ImageView) 		findViewById(R.id.imageViewStar4);
        imageViewStar5 		= (ImageView) 		findViewById(R.id.imageViewStar5);
		stars 				= new ImageView[5];
		
		isRTL = false;
        
        blurredContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onActionListener!=null) {
					onActionListener.onBlurredClick();
				}
			}
		});
    }

    
    // PUBLIC METHODS
    
    public void setOnActionListener(OnActionListener onActionListener) {
    	this.onActionListener = onActionListener;
    }
    
    @Override
    public void show() {
    	super.show();
    	
    	// In right-to-left order stars[0] is imageViewStar5. Touching imageViewStar2 gives 4,
    	// which fills stars[0..3], that is imageViewStar5 down to imageViewStar2.
    	if(isRTL) {
			this.stars[0] = imageViewStar5;
			this.stars[1] = imageViewStar4;
			this.stars[2] = imageViewStar3;
			this.stars[3] = imageViewStar2;
			this.stars[4] = imageViewStar1;
			
			imageViewStar1.setOnTouchListener(getTouchListener(5));
			imageViewStar2.setOnTouchListener(getTouchListener(4));
			imageViewStar3.setOnTouchListener(getTouchListener(3));
			imageViewStar4.setOnTouchListener(getTouchListener(2));
			imageViewStar5.setOnTouchListener(getTouchListener(1));
		} else{
			this.stars[0] = imageViewStar1;
			this.stars[1] = imageViewStar2;
			this.stars[2] = imageViewStar3;
			this.stars[3] = imageViewStar4;
			this.stars[4] = imageViewStar5;
			
			imageViewStar1.setOnTouchListener(getTouchListener(1));
			imageViewStar2.setOnTouchListener(getTouchListener(2));
			imageViewStar3.setOnTouchListener(getTouchListener(3));
			imageViewStar4.setOnTouchListener(getTouchListener(4));
			imageViewStar5.setOnTouchListener(getTouchListener(5));
		}
    	
    	animateStars();
	}
    
    public void setIsRTL(boolean isRTL) {
		this.isRTL = isRTL;
	}
    
    public LinearLayout getPicContainer() {
    	return picContainer;
    }
    
    private void setRating(float rating) {
    	resetStars();
    	int starTone = R.drawable.star_fill;
    	// Clamps to 0..5 and truncates, so 3.7 fills three stars and 7 fills all five. Stars are
    	// reset first, so a lower rating clears the ones above it.
    	rating = Math.min(5f, Math.max(0f, rating));
    	
    	for(int i=0; i<(int)rating; i++) {
    		stars[i].setBackgroundResource(starTone);
		}
	}
    
    private void resetStars() {
    	int starTone = R.drawable.star_outline;
    	for(int i=0; i<stars.length; i++) {
    		stars[i].setBackgroundResource(starTone);
		}
    }
    
    // inner class
    
    public interface OnActionListener {
    	public void onRateFinished(int rating);
    	public void onBlurredClick();
    }

    /**
     * The first star starts after 1000 ms. Each later star waits 50 ms and runs 100 ms, so the
     * fifth fills about 1.7 s in, then shakes, and all stars go back to outlines unless a rating
     * was committed, in which case that rating is shown.
     */
    private void animateStars() {
		// The animators change no view property. Each only times when its star gets the filled
		// drawable, and the listener set here starts the chain.
		setNextAnimation(0);
		stars[0].animate().setStartDelay(1000);
		stars[0].animate().setDuration(100);
		stars[0].animate().start();
	}
	
	private void setNextAnimation(final int index) {
		stars[index].animate().setListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override public void onAnimationRepeat(Animator animation) {}
			@Override public void onAnimationCancel(Animator animation) {}
			
			@Override public void onAnimationEnd(Animator animation) {
				// The listener is dropped before chaining because a ViewPropertyAnimator keeps it
				// for later animations of the same view, which would run this step again.
				stars[index].animate().setListener(null);
				stars[index].setBackgroundResource(R.drawable.star_fill);
				int next = index+1;
				// Indexes 0 to 3 chain to the next star. Only index 4 reaches next == 5, which
				// hands the fifth star to the shake with the restore step.
				if(next<5) {
					setNextAnimation(next);
					stars[next].animate().setDuration(100);
					stars[next].animate().setStartDelay(50);
					stars[next].animate().start();
				}
				else if(next==5) {
					Utils.performAnimationShake(stars[index], null, new Runnable() {
						@Override public void run() {
							if(committedRating>0) {
								setRating(committedRating);
							} else {
								resetStars();
							}
						}
					});
				}
			}
		});
	}
	
	private View.OnTouchListener getTouchListener(final int index) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN only previews the rating, and every other action on the star, such
				// as the move or lift that follows, commits it. Returning true for the down is
				// what makes the view receive those later events.
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					setRating(index);
				}
				else {
					// Removing all five listeners makes the first commit final. committedRating
					// keeps the value so the end of the intro animation shows it instead of
					// outlines.
					resetAllClickListeners();
					committedRating = index;
					if(onActionListener!=null) {
			    		// The task sleeps one second, then posts onRateFinished to the UI thread.
			    		// The listener is checked again there because it may have been cleared in
			    		// the meantime.
			    		new Promise().then(new PromiseRunnableThen() {
							@Override public Object run(Object[] arg) throws Exception {
								SystemClock.sleep(1000);
								final Activity act = (Activity)context;
								act.runOnUiThread(new Runnable() {
									@Override public void run() {
										if(onActionListener!=null) {
											onActionListener.onRateFinished(index);
										}
									}
								});
								return null;
							}
						}).fulfill(null);
			    	}
					// Runs even without a listener, so the do-not-show flag and the tracking
					// events follow every commit.
					UtilsLocalStorage.setLocalStorageBoolean(context, "appRate", "RatePopup_dont_show", true);
					UtilsTracking.sendGAEvent(context, "ui_action_RateNordeRo", "Rate", "", 0L);
					UtilsTracking.sendGAEvent(context, "ui_action_RateNordeRo", "Stars", String.valueOf(index), 0L);
					UtilsTracking.sendDBEvent("rate", null, false, "", null);
				}
				return true;
			}
		};
	}
	
	private void resetAllClickListeners() {
		for(int i=0; i<stars.length; i++) {
			stars[i].setOnTouchListener(null);
		}
	}
}
