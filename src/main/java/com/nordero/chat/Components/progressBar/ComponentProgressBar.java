/*
 * Combines a determinate and an indeterminate progress bar with six status icons in one
 * LinearLayout. init inflates component_progress_bar and, outside the layout editor, applies the
 * defaults PLAY and INCREMENT. setState shows at most one icon and setStyle shows at most one
 * progress bar, and the chosen values are kept in fields for the getters. setProgress and
 * setProgressMax act only on the determinate bar, so nothing visible changes while the style is
 * INFINITE or IDLE.
 */
package com.nordero.chat.Components.progressBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nordero.chat.R;

public class ComponentProgressBar extends LinearLayout
{
    /**
     * IDLE has no icon of its own, so setState(IDLE) leaves all six icons hidden.
     */
    public enum State
    {
        IDLE,
        PLAY,
        STOP,
        PAUSE,
        UPLOAD,
        DOWNLOAD,
        CANCEL
    }
    /**
     * IDLE leaves both progress bars invisible.
     */
    public enum Style
    {
        IDLE,
        INCREMENT,
        INFINITE
    }

    private Context context;
    private ProgressBar progressBarIncrement;
    private ProgressBar progressBarInfinite;
    private ImageView imageViewPlay;
    private ImageView imageViewStop;
    private ImageView imageViewUpload;
    private ImageView imageViewDownload;
    private ImageView imageViewCancel;
    private ImageView imageViewPause;
    /**
     * Both stay null in the layout editor, because the defaults are applied only outside edit
     * mode.
     */
    private State state;
    private Style style;

    public ComponentProgressBar(Context context)
    {
        this(context, null, 0);
    }
    public ComponentProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public ComponentProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        this.context = context;

        // Inflate Layout
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(R.layout.component_progress_bar, this, true);

        // Get references from layout
        progressBarIncrement = (ProgressBar) findViewById(R.id.progressBarIncrement);
        progressBarInfinite = (ProgressBar) findViewById(R.id.progressBarInfinite);
        imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
        imageViewStop = (ImageView) findViewById(R.id.imageViewStop);
        imageViewUpload = (ImageView) findViewById(R.id.imageViewUpload);
        imageViewDownload = (ImageView) findViewById(R.id.imageViewDownload);
        imageViewCancel = (ImageView) findViewById(R.id.imageViewCancel);
        imageViewPause = (ImageView) findViewById(R.id.imageViewPause);

        if (isInEditMode())
        {
        }
        else
        {
            // Set defaults
            setState(State.PLAY);
            setStyle(Style.INCREMENT);
        }
    }
    /**
     * Hides every icon first and then shows only the one for the new state, so icons never stack.
     * For example, going from UPLOAD to CANCEL hides the upload icon and shows the cancel icon. A
     * null state throws NullPointerException at the switch, after the field has been set and all
     * icons hidden.
     */
    public void setState(State state)
    {
        this.state = state;
        imageViewPlay.setVisibility(View.GONE);
        imageViewStop.setVisibility(View.GONE);
        imageViewUpload.setVisibility(View.GONE);
        imageViewDownload.setVisibility(View.GONE);
        imageViewCancel.setVisibility(View.GONE);
        imageViewPause.setVisibility(View.GONE);
        switch (state)
        {
            case PLAY:
                imageViewPlay.setVisibility(View.VISIBLE);
                break;
            case STOP:
                imageViewStop.setVisibility(View.VISIBLE);
                break;
            case PAUSE:
                imageViewPause.setVisibility(View.VISIBLE);
                break;
            case UPLOAD:
                imageViewUpload.setVisibility(View.VISIBLE);
                break;
            case DOWNLOAD:
                imageViewDownload.setVisibility(View.VISIBLE);
                break;
            case CANCEL:
                imageViewCancel.setVisibility(View.VISIBLE);
                break;
        }
    }
    public State getState()
    {
        return state;
    }
    /**
     * Uses INVISIBLE rather than GONE, so both bars keep their space and the layout does not shift
     * when switching between INCREMENT, INFINITE and IDLE. A null style throws
     * NullPointerException at the switch, after the field has been set and both bars hidden.
     */
    public void setStyle(Style style)
    {
        this.style = style;
        // Set visibility of progress bars
        progressBarIncrement.setVisibility(View.INVISIBLE);
        progressBarInfinite.setVisibility(View.INVISIBLE);
        switch (style)
        {
            case INCREMENT:
                progressBarIncrement.setVisibility(View.VISIBLE);
                break;
            case INFINITE:
                progressBarInfinite.setVisibility(View.VISIBLE);
                break;
        }
    }
    public Style getStyle()
    {
        return style;
    }
    /**
     * The value is measured against the maximum set by setProgressMax. For example, with a max of
     * 200, setProgress(50) fills a quarter of the bar.
     */
    public void setProgress(int progress)
    {
        progressBarIncrement.setProgress(progress);
    }
    public void setProgressMax(int progressMax)
    {
        progressBarIncrement.setMax(progressMax);
    }
}
