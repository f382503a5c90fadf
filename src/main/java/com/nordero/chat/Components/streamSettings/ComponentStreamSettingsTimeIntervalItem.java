/*
 * Shows a settings row that holds a "from" and a "to" time of day, each as hour and minutes. The
 * owner sets both times with setTimeFrom and setTimeTo. These store the numbers and show them as
 * text such as "9:05". Tapping either time sends the listener a JSON object with that side's type
 * and stored values, and the owner can then call the matching setter with the new time.
 */
package com.nordero.chat.Components.streamSettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import org.json.JSONObject;

public class ComponentStreamSettingsTimeIntervalItem extends RelativeLayout {

    // Listener
    public interface OnActionListener {
        /**
         * Receives a JSON object with the keys "hourType", "hour" and "minutes".
         */
        void onSelectionClicked(JSONObject jsonSelection);
    }

    // Constructors
    public ComponentStreamSettingsTimeIntervalItem(Context context) {
        this(context, null, 0);
    }

    public ComponentStreamSettingsTimeIntervalItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentStreamSettingsTimeIntervalItem(Context context, AttributeSet attrs,
                                                   int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    // Members
    private Context context;

    private TextView textViewTitle;
    private TextView textViewActiveFrom;
    private TextView textViewActiveTo;
    private ImageView imageViewLine;

    // Data
    private int fromHour;
    private int fromMinutes;
    private int toHour;
    private int toMinutes;

    // Listener
    private OnActionListener onActionListener = null;

    // Init
    // ====
    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_stream_settings_time_interval_item, this, true);

        // Get Views
        textViewTitle = (TextView) this.findViewById(R.id.textViewTitle);
        textViewActiveFrom = (TextView) this.findViewById(R.id.textViewActiveFrom);
        textViewActiveTo = (TextView) this.findViewById(R.id.textViewActiveTo);
        imageViewLine = (ImageView) this.findViewById(R.id.imageViewLine);

        // Initialize values
        if (attrs != null) {
            // Only index 3, the title, and index 4, the line flag that defaults to true, are read
            // here.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.attr);

            String strTitle = typedArray.getString(3);
            textViewTitle.setText(strTitle);

            boolean showLine = typedArray.getBoolean(4, true);
            imageViewLine.setVisibility(showLine ? View.VISIBLE : View.INVISIBLE);

            typedArray.recycle();
        }

        // Do nothing while in edit mode
        if (isInEditMode()) {
            return;
        }

        // Listener
        // ========
        textViewActiveFrom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectionClicked(HOUR_TYPE_FROM, fromHour, fromMinutes);
            }
        });

        textViewActiveTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectionClicked(HOUR_TYPE_TO, toHour, toMinutes);
            }
        });
    }

    // Getter && Setter
    // =================
    public void setTitle(String strTitle) {
        textViewTitle.setText(strTitle);
    }

    /**
     * The stored hour and minutes are what a tap reports; only the display text is formatted.
     */
    public void setTimeFrom(int hour, int minutes) {
        fromHour = hour;
        fromMinutes = minutes;

        textViewActiveFrom.setText(getDisplayHour(hour, minutes));
    }

    public void setTimeTo(int hour, int minutes) {
        toHour = hour;
        toMinutes = minutes;

        textViewActiveTo.setText(getDisplayHour(hour, minutes));
    }

    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }

    // Button & Actions
    // ================
    private void onSelectionClicked(String strHourType, int hour, int minutes) {
        if (onActionListener != null) {
            // Example: a tap on the "from" time after setTimeFrom(9, 5) sends
            // {"hourType":"from","hour":9,"minutes":5}.
            JSONObject jsonActionParameters = UtilsJSON.createJSONObjectFromList("hourType", strHourType, "hour", hour, "minutes", minutes);
            onActionListener.onSelectionClicked(jsonActionParameters);
        }
    }

    // Helpers
    // =======
    private String getDisplayHour(int hour, int minutes) {
        // Minutes are padded to two digits but the hour is not: (9, 5) gives "9:05" and (14, 30)
        // gives "14:30". Values are not range-checked, so any integers are shown as given.
        String strHour = String.format("%d", hour) + ":" + String.format("%02d", minutes);
        return strHour;
    }

    // Constants
    // =========
    public static final String HOUR_TYPE_FROM = "from";
    public static final String HOUR_TYPE_TO = "to";
}
