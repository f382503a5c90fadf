/*
 * Shows one line of title text and swaps it for new text with a short animation, either sliding
 * (slideText: slideOut then slideIn) or fading (appearText: hideText then showText). Each pair is
 * chained through the first animation's end callback, and the new text waits in the text field
 * until the second step puts it on screen. The public isAnimating flag is shared by both paths: it
 * is set when a swap starts and cleared only when the second animation ends, so a swap requested
 * while another is running is dropped, not queued. The listener passed with the accepted request
 * is told when its swap has finished.
 */
package com.nordero.chat.Components.misc;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;

public class ComponentTextSlider extends FrameLayout {

    /**
     * Kept from init but not read anywhere in this class.
     */
    private Context context;

    private RelativeLayout componentTextSliderContainr;
    private TextView textViewTitle;

    /**
     * Text waiting to be shown by slideIn or showText; it is also what getText returns, even while
     * the old text is still on screen.
     */
    private String text;
    private OnActionListener onActionListener = null;
    /**
     * True from the start of a slide or appear request until its second animation ends; both
     * public animation methods read it to reject overlapping requests.
     */
    public boolean isAnimating;
    /**
     * Length in milliseconds of each half of a swap, so a whole swap takes twice this (400 ms by
     * default).
     */
    private long animationDuration = 200;

    public ComponentTextSlider(Context context)
    {
        this(context, null);
    }

    public ComponentTextSlider(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ComponentTextSlider(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Inflates the layout into this view and finds the container and title, then fills the title
     * from XML attributes outside the layout editor preview.
     */
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_text_slider, this, true);

        componentTextSliderContainr = (RelativeLayout) findViewById(R.id.componentTextSliderContainr);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        if(!this.isInEditMode())
        {
            if(attrs != null)
            {
                // Index 0 of this styleable is read as the initial title; the array must be
                // recycled once read.
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.attr);

                String title = typedArray.getString(0);
                textViewTitle.setText(title);

                typedArray.recycle();
            }

            isAnimating = false;
        }
    }

    /**
     * Shows the text at once without animation; called during a slide it also replaces the text
     * that slideIn is about to show.
     */
    public void setText(String text)
    {
        this.text = text;
        textViewTitle.setText(this.text);
    }

    public String getText()
    {
        return text;
    }

    /**
     * Starts a slide swap unless one is already running, in which case the text and listener
     * passed in are ignored.
     */
    public void slideText(String text, OnActionListener onActionListener)
    {
        if(!isAnimating)
        {
            this.text = text;
            this.onActionListener = onActionListener;
            isAnimating = true;

            slideOut();
        }
    }

    /**
     * Moves the title up by half the container height while fading it out, then hands over to
     * slideIn.
     */
    private void slideOut()
    {
        ViewPropertyAnimator viewPropertyAnimator = textViewTitle.animate();

        if(viewPropertyAnimator != null )
        {
            viewPropertyAnimator.setDuration(animationDuration);
            // Integer division on the negated height: a 41 px container gives -41 / 2 = -20 px.
            viewPropertyAnimator.translationY(-componentTextSliderContainr.getHeight() / 2);
            viewPropertyAnimator.alpha(0);
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    slideIn();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Puts the new text below the centre at zero alpha, then animates it back to its resting spot
     * at full alpha.
     */
    private void slideIn()
    {
        textViewTitle.setText(text);
        // Starts the opposite side of where slideOut left the old text, so the new text appears to
        // arrive from below; a 40 px container places it 20 px down.
        textViewTitle.setTranslationY(componentTextSliderContainr.getHeight() / 2);
        textViewTitle.setAlpha(0);

        ViewPropertyAnimator viewPropertyAnimator = textViewTitle.animate();

        if(viewPropertyAnimator != null )
        {
            viewPropertyAnimator.setDuration(animationDuration);
            viewPropertyAnimator.translationY(0);
            viewPropertyAnimator.alpha(1);

            // A new listener replaces slideOut's on the same animator, so reaching the end here
            // does not start slideIn again.
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared before the callback so the listener can start another swap from
                    // inside OnAnimationFinished.
                    isAnimating = false;

                    if(onActionListener != null)
                    {
                        onActionListener.OnAnimationFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Fade-only version of slideText with the same rejection rule while isAnimating is true.
     */
    public void appearText(String text, OnActionListener onActionListener){
        if(!isAnimating)
        {
            this.text = text;
            this.onActionListener = onActionListener;
            isAnimating = true;

            hideText();
        }
    }

    /**
     * Fades the title to zero alpha without moving it, then hands over to showText.
     */
    private void hideText(){
        ViewPropertyAnimator viewPropertyAnimator = textViewTitle.animate();

        if(viewPropertyAnimator != null)
        {
            viewPropertyAnimator.setDuration(animationDuration);
            viewPropertyAnimator.alpha(0);
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showText();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Swaps the text while it is invisible and fades it back to full alpha.
     */
    private void showText(){
        textViewTitle.setText(text);
        textViewTitle.setAlpha(0);

        ViewPropertyAnimator viewPropertyAnimator = textViewTitle.animate();

        if(viewPropertyAnimator != null)
        {
            viewPropertyAnimator.setDuration(animationDuration);
            viewPropertyAnimator.alpha(1);
            // Replaces hideText's listener so the chain stops after this step.
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;

                    if(onActionListener != null)
                    {
                        onActionListener.OnAnimationFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Applies to animations started after the call; a half already running keeps the duration it
     * was given.
     */
    public void setAnimationDuration(long animationDuration)
    {
        this.animationDuration = animationDuration;
    }

    /**
     * Callback told once a slide or appear swap has fully finished.
     */
    public interface OnActionListener
    {
        void OnAnimationFinished();
    }
}
