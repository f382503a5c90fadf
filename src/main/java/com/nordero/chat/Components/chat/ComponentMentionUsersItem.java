/*
 * One row of the user mention list, showing the user's icon and first name. A tap anywhere on the
 * main layout reports the stored user id to the listener. Each setter stores its value and updates
 * the matching view.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.misc.ComponentIconUser;
import com.nordero.chat.R;

public class ComponentMentionUsersItem extends LinearLayout {

    private RelativeLayout layoutMain;
    private ComponentIconUser componentIconUser;
    private TextView textViewUserName;

    private Context context;

    private String userIconUrl;
    private String userId;
    private String userName;

    private OnActionListener onActionListener = null;

    public ComponentMentionUsersItem(Context context) {

        this(context, null, 0);
    }

    public ComponentMentionUsersItem(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public ComponentMentionUsersItem(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_mention_users_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentIconUser = (ComponentIconUser) findViewById(R.id.componentIconUser);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);

        // Empty defaults make a tap before setUserId report "" rather than null.
        userId = "";
        userIconUrl = "";
        userName = "";

        layoutMain.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // userId is read at tap time, so a reused row reports whichever user was bound
                // last.
                if(onActionListener != null) onActionListener.onClickUser(userId);
            }
        });
    }

    public interface OnActionListener {

        void onClickUser(String userId);
    }

    public void setOnActionListener(OnActionListener onActionListener) {

        this.onActionListener = onActionListener;
    }

    public void setUserIconUrl(String userIconUrl) {

        this.userIconUrl = userIconUrl;
        componentIconUser.setIconUrl(userIconUrl);
    }

    public void setUserId(String userId) {

        this.userId = userId;
        componentIconUser.setUserId(this.userId);
        // Tags taps on the icon with an analytics origin each time a user is set.
        componentIconUser.setOriginClickAnalytics("DiscussionsSearchResultsScreen", "");
    }

    public String getUserId() {

        return userId;
    }

    public void setUserName(String userName) {

        this.userName = userName;
        textViewUserName.setText(userName);
    }
}
