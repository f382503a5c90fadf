/*
 * Shows a titled, horizontally scrolling row of child items inside a list, driven by one JSON item
 * object. setItemData reads the item's "data" array and records each entry's "dataType" class. It
 * then sets the title and hot marker and builds an adapter that creates each child view by
 * reflection from that class and binds it through the shared data-item interface. The item object
 * also holds state: the scroll position is written into it while scrolling and reapplied when the
 * adapter is rebuilt, so a recycled row resumes where it was. Child clicks, the more button,
 * scroll tracking and load-more requests all go to the one listener set on the row.
 */
package com.nordero.chat.Components.groupAddFeeds;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Misc.CustomSnapHelper;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentGroupAddFeedsRowItem extends LinearLayout implements ComponentListViewDataItem {
    /**
     * Resolves to this class's simple name through an anonymous subclass, so the name is not
     * hard-coded.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
    private Context context;

    /** Parent layout */
    private RelativeLayout layoutMain;
    /** The recycler view. */
    private RecyclerView recyclerView;
    /** The title */
    private TextView textViewTitle;
    /** The 'more' button */
    private TextView textViewMore;
    /** The image view hot */
    private ImageView imageViewHot;

    /** The adapter */
    private RecyclerView.Adapter adapter;

    /** The item data */
    private JSONObject itemData = null;

    /** The adapter data */
    private JSONArray adapterData;

    /** The adapter data types */
    private List<Class> adapterDataTypes;

    /** The click listener */
    private OnActionListener onActionListener = null;

    public ComponentGroupAddFeedsRowItem(Context context) {
        this(context, null, 0);
    }

    public ComponentGroupAddFeedsRowItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentGroupAddFeedsRowItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_group_add_feeds_row_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        textViewMore = (TextView) findViewById(R.id.textViewMore);
        imageViewHot = (ImageView) findViewById(R.id.imageViewHot);

        // In the layout editor preview, setup stops here, so no snap helper or listeners are
        // attached there.
        if (isInEditMode()) {return;};

        // SnapHelper refuses to attach when the RecyclerView already has a fling listener, so the
        // check keeps a second helper from being attached.
        if (recyclerView.getOnFlingListener() == null) {
            new CustomSnapHelper().attachToRecyclerView(recyclerView);
        }
        // Both callbacks forward to private handlers that save the scroll position, report
        // tracking and request more data.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                onRecyclerViewScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onRecyclerViewScrolled(recyclerView, dx, dy);
            }
        });
        textViewMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickMore();
            }
        });
    }

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;

        adapterData = this.itemData.optJSONArray("data");
        // Holds one entry per data item, duplicates included; a view type is the index of the
        // first matching class, so types [A, B, A] give view types 0, 1, 0. Each "dataType" must
        // be a stored Class object, not a name string, because opt returns it and it is cast.
        adapterDataTypes = new ArrayList<>();
        for (int i = 0; i < adapterData.length(); i++) {
            Class dataType = (Class) adapterData.optJSONObject(i).opt("dataType");
            adapterDataTypes.add(dataType);
        }

        // This is true only when the data array is empty.
        boolean hasFixedSize = adapterDataTypes.size() < 1;
        recyclerView.setHasFixedSize(hasFixedSize);

        String title = this.itemData.optString("title");
        boolean isHot = this.itemData.optBoolean("isHot", false);
        setTitle(title);
        setIsHot(isHot);

        // Must run after itemData, adapterData and adapterDataTypes are set, because the adapter
        // reads them and the saved scroll position comes from itemData.
        prepareAdapter();
    }

    @Override
    public void resetItemData() {
        // Clearing itemData makes both scroll handlers return early until new data arrives, and
        // detaching the adapter leaves no children from the previous item.
        itemData = null;
        adapter = null;
        adapterData = null;
        adapterDataTypes = null;
        recyclerView.setAdapter(null);
        setTitle("");
        setIsHot(false);
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Prepares the adapter for the recycler view. */
    private void prepareAdapter() {
        // Set the adapter
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return adapterData.length();
            }

            @Override
            public int getItemViewType(int position) {
                // Two items of the same class share a view type, so they reuse each other's
                // holders.
                Class dataType = (Class) adapterData.optJSONObject(position).opt("dataType");
                return adapterDataTypes.indexOf(dataType);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = null;

                try {
                    // The child class must be a View with a public constructor taking a Context;
                    // if creation fails, the stack trace is printed and view stays null.
                    view = (View) adapterDataTypes.get(viewType).getConstructor(Context.class).newInstance(parent.getContext());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JSONObject item = adapterData.optJSONObject(position);
                ComponentListViewDataItem dataItem = (ComponentListViewDataItem) holder.itemView;
                // Reset comes before set so a recycled child drops its previous binding first.
                dataItem.resetItemData();
                dataItem.setItemData(item);

                // Only Checkable children get a checked state, read from the item's "isChecked"
                // (false when absent).
                if (holder.itemView instanceof Checkable) {
                    boolean isChecked = item.optBoolean("isChecked");
                    ((Checkable) holder.itemView).setChecked(isChecked);
                }

                // Looks up the row's listener at click time, not bind time, so a listener set
                // later still receives child clicks.
                dataItem.setOnActionListener(new OnActionListener() {
                    @Override
                    public void onClick(JSONObject data) {
                        if (onActionListener != null) onActionListener.onClick(data);
                    }

                    @Override
                    public void onLongClick(JSONObject data) {
                        if (onActionListener != null) onActionListener.onLongClick(data);
                    }

                    @Override
                    public void onClickRetry(JSONObject data) {
                        if (onActionListener != null) onActionListener.onClickRetry(data);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);

        // Restore scroll position
        int scrollPosition = itemData.optInt("scrollPosition", 0);
        // The value is the one the scroll-state handler stored, or 0 when none has been saved yet.
        recyclerView.scrollToPosition(scrollPosition);
    }

    /** The recycler view scroll state changed callback. */
    private void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int state) {
        // Stores the first completely visible position on every state change, not only when idle.
        // The value is -1 when no item is fully visible.
        if (itemData == null) {return;};

        // Assumes a LinearLayoutManager; any other manager type fails the cast.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        UtilsJSON.JSONObjectPut(itemData, "scrollPosition", firstVisibleItemPosition);

        // Tracking fires each time scrolling settles on a position past
        // the first item, so it can repeat.
        if (state == RecyclerView.SCROLL_STATE_IDLE && firstVisibleItemPosition > 0 && onActionListener != null) {
            JSONObject data = UtilsJSON.createJSONObjectFromList("action", "scrolledHorizontallyForTracking");
            onActionListener.onClick(data);
        }

    }

    /**
     * The recycler view scrolled callback.
     */
    private void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (itemData == null) {return;};
        // Only rows whose item sets "isLoadMoreChunks" request more. The request fires while the
        // last visible index plus 5 exceeds the item count: with 20 items, index 15 gives 20 > 20
        // (no), index 16 gives 21 > 20 (yes). It fires on every scroll callback inside that zone,
        // so it can repeat.
        if (itemData.optBoolean("isLoadMoreChunks", false)) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            if (lastVisibleItemPosition + 5 > recyclerView.getLayoutManager().getItemCount()) {
                if (onActionListener != null) {
                    JSONObject data = UtilsJSON.createJSONObjectFromList("action", "moreData");
                    onActionListener.onClick(data);
                }
            }
        }
    }

    /** The more click callback. */
    private void onClickMore() {
        if (onActionListener != null) {
            // The "action" key is written into the row's own item object, so it stays in that
            // shared data after the click.
            UtilsJSON.JSONObjectPut(itemData, "action", "more");
            onActionListener.onClick(itemData);
        }
    }

    /** Sets the title. */
    private void setTitle(@NonNull String title) {
        // The title is parsed as HTML, so markup in it renders styled.
        Spanned textSpan = Html.fromHtml(title);
        textViewTitle.setText(textSpan);
    }

    private void setIsHot(boolean isHot) {
        // GONE also removes the image's space from the layout.
        imageViewHot.setVisibility(isHot ? View.VISIBLE : View.GONE);
    }
}
