/*
 * Keeps a popup window at a fixed absolute position and size over a parent view, and hides it by
 * making its root layout transparent and untouchable instead of dismissing it. set() stores the
 * parent and geometry and re-shows the popup only when one of them changed. show() and hide() step
 * through a three-state status, creating the window first when it is GONE, and destroy() dismisses
 * it and returns to GONE. getLayoutMain() exposes the root layout that holds the content.
 */
package com.nordero.chat.Components.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nordero.chat.R;

@SuppressWarnings("all")
public class ComponentIconboard extends PopupWindow {

    private RelativeLayout layoutMain;

    private View parent;
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * GONE means not shown; INVISIBLE means shown but transparent and untouchable; VISIBLE means
     * shown, opaque and touchable.
     */
    private Status status;

    private Context context;

    private enum Status {
        GONE,
        INVISIBLE,
        VISIBLE
    }

    public RelativeLayout getLayoutMain() {

        return layoutMain;
    }

    // Prepare PopupWindow

    public ComponentIconboard(Context context) {

        super(context);

        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewIconboard = layoutInflater.inflate(R.layout.component_iconboard, null, true);

        // Layouts other

        layoutMain = viewIconboard.findViewById(R.id.layoutMain);

        // Prepare PopupWindow

        setContentView(viewIconboard);

        // Create

        setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));

        // Zero turns off the popup's show and dismiss animation, so every toggle takes effect at
        // once.
        setAnimationStyle(0);

        status = Status.GONE;
    }

    // Create, destroy

    public void set(View parent, int x, int y, int w, int h) {

        // Unchanged arguments do nothing; any change dismisses the window and shows it again at
        // the new place, while status keeps its value.
        if (this.parent != parent || this.x != x || this.y != y || this.w != w || this.h != h) {

            this.parent = parent;

            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;

            create();
        }
    }

    private void create() {

        // Destroy

        try {

            // Dismissing first lets the same window be shown again with the new geometry;
            // exceptions from dismiss or show are caught and ignored.
            dismiss();
        }
        catch (Exception e) {}

        // Create

        try {

            setWidth(w);

            setHeight(h);

            // With NO_GRAVITY, x and y are offsets from the top-left of the parent's window.
            showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
        }
        catch (Exception e) {}
    }

    public void destroy() {

        try {

            dismiss();
        }
        catch (Exception e) {}

        status = Status.GONE;
    }

    // Show, hide

    public void show() {

        // From GONE the window is created transparent and falls straight into the next check, so
        // one call moves GONE to INVISIBLE and then to VISIBLE.
        if (this.status == Status.GONE) {

            create();

            layoutMain.setAlpha(0);

            this.status = Status.INVISIBLE;
        }

        if (this.status == Status.INVISIBLE) {

            try {

                setTouchable(true);

                // update() applies the new touchable flag to the window that is already showing.
                update();
            }
            catch (Exception e) {}

            layoutMain.setAlpha(1);

            this.status = Status.VISIBLE;
        }
    }

    public void hide() {

        // From GONE the window is created opaque and marked VISIBLE only so the next block can
        // hide it; the call ends with the window shown but INVISIBLE.
        if (this.status == Status.GONE) {

            create();

            layoutMain.setAlpha(1);

            this.status = Status.VISIBLE;
        }

        if (this.status == Status.VISIBLE) {

            try {

                this.setTouchable(false);

                this.update();
            }
            catch (Exception e) {}

            layoutMain.setAlpha(0);

            this.status = Status.INVISIBLE;
        }
    }
}
