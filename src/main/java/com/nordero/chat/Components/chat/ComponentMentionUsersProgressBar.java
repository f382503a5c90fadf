/*
 * The loading row added at the end of the user mention list: it inflates a layout holding a
 * ProgressBar and has no logic of its own. The list's adapter decides whether it is visible.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nordero.chat.R;

public class ComponentMentionUsersProgressBar extends LinearLayout {

    private Context context;
    private ProgressBar progressBar;

    public ComponentMentionUsersProgressBar(Context context) {
        this(context, null, 0);
    }

    public ComponentMentionUsersProgressBar(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so each one inflates the same layout through init.
     */
    public ComponentMentionUsersProgressBar(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_mention_users_progress_bar, this, true);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }
}
