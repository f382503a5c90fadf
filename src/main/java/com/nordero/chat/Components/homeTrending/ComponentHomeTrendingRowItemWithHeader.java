/*
 * A header row (title, optional icon, subscribe controls) over a RecyclerView whose child views
 * are built by reflection from the Class objects stored in each entry of the item's "data" array.
 * setItemData reads the JSON item, records one view class per entry, updates the header, and then
 * builds a new adapter. The adapter binds each entry to its child view and forwards the child's
 * actions to this row's listener. The scroll handlers write the first fully visible position back
 * into itemData, so the next setItemData restores it, and they send tracking and load-more
 * actions. resetItemData clears all of this so the view can be reused.
 */
package com.nordero.chat.Components.homeTrending;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUsers;
import com.nordero.chat.Misc.CustomImageView;
import com.nordero.chat.Misc.CustomSnapHelper;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeTrendingRowItemWithHeader
         extends LinearLayout implements ComponentListViewDataItem {

    /**
     * Built from an anonymous subclass's enclosing class, so the value is always this class's
     * simple name.
     */
    private final static String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /**
     * setSubscribeType turns each value into the visibility of the two subscribe text views; ADDED
     * and AUTO_ADDED differ only in the label text.
     */
    public enum SubscribeType { HIDDEN, ADD, ADDED, AUTO_ADDED }

    private Context context;
    private OnActionListener onActionListener = null;
    private JSONObject itemData;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private JSONArray adapterData;
    /**
     * Holds one Class per "data" entry, in order and with duplicates; getItemViewType returns
     * indexOf, which is the first match, so types [A, B, A] give view types 0, 1, 0.
     */
    private List<Class> adapterDataTypes;
    private CustomImageView imageViewTitle;
    private TextView textViewTitle;
    private TextView textViewSubscribe;
    private TextView textViewSubscribed;
    private RelativeLayout layoutMain;

    public ComponentHomeTrendingRowItemWithHeader(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeTrendingRowItemWithHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentHomeTrendingRowItemWithHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout with this view as parent and looks up every child view, which every
     * setter below relies on.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(
                R.layout.component_home_trending_row_item_with_header,
                this,
                true
        );

        layoutMain = findViewById(R.id.layoutMain);
        recyclerView = findViewById(R.id.recyclerView);
        imageViewTitle = findViewById(R.id.imageViewTitle);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewSubscribe = findViewById(R.id.textViewSubscribe);
        textViewSubscribed = findViewById(R.id.textViewSubscribed);

        itemData = null;

        // attachToRecyclerView throws if another OnFlingListener is already set, so the snap
        // helper is added only when none is present.
        if (recyclerView.getOnFlingListener() == null)
        {
            SnapHelper snapHelper = new CustomSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                onRecyclerViewScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onRecyclerViewScrolled(recyclerView, dx, dy);
            }
        });
        textViewSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSubscribe();
            }
        });
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void setItemData(JSONObject jsonObject) {

        itemData = jsonObject;

        adapterData = itemData.optJSONArray("data");

        // populate supported data types
        {
            adapterDataTypes = new ArrayList<>();
            for (int i = 0; i < adapterData.length(); i++) {
                JSONObject jsonObjectDataItem;
                jsonObjectDataItem = adapterData.optJSONObject(i);
                Class itemDataType = (Class) jsonObjectDataItem.opt("dataType");
                adapterDataTypes.add(itemDataType);
            }
        }

        // Fixed size is claimed only when the list is empty.
        recyclerView.setHasFixedSize(adapterDataTypes.size() < 1);

        setTitle(itemData.optString("title"));

        // The value is stored as an enum object; when the key is missing, null matches no branch,
        // so the buttons keep their previous visibility.
        setSubscribeType(
                (SubscribeType) itemData.opt("subscribeType")
        );

        JSONObject propertiesJSONObject = itemData.optJSONObject("properties");
        if (propertiesJSONObject != null)
        {
            // A missing height reads as 0, so no minimum height is applied.
            int recyclerHeight = propertiesJSONObject.optInt("recyclerHeight");

            recyclerView.setMinimumHeight(recyclerHeight);

            // A default of -1 makes setHeaderImageResourceId fall back to the cached feed user's
            // icon.
            setHeaderImageResourceId(propertiesJSONObject.optInt("headerImageResourceId", -1));
        }

        prepareAdapter();
    }

    @Override
    public void resetItemData() {
        itemData = null;
        adapter = null;
        adapterData = null;
        adapterDataTypes = null;

        recyclerView.setAdapter(null);

        setTitle("");
        setHeaderImageResourceId(-1);
        recyclerView.setMinimumHeight(0);
        setSubscribeType(SubscribeType.HIDDEN);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Builds a new adapter on each call, reading adapterData and adapterDataTypes at bind time,
     * and then restores the saved scroll position.
     */
    private void prepareAdapter() {

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                View view;

                try {
                    // viewType indexes adapterDataTypes; the class needs a public constructor
                    // taking a Context, and the view must implement ComponentListViewDataItem for
                    // the cast in onBindViewHolder.
                    Class viewClass = adapterDataTypes.get(viewType);

                    Constructor<?> constructor = viewClass.getConstructor(Context.class);
                    view = (View) constructor.newInstance(parent.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    view = null;
                }

                // ViewHolder is abstract, so an empty anonymous subclass wraps the created view.
                return new RecyclerView.ViewHolder(view) {
                    @NonNull
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
                JSONObject jsonObjectDataItem;
                jsonObjectDataItem = adapterData.optJSONObject(position);
                ComponentListViewDataItem viewListViewDataItem;
                viewListViewDataItem = (ComponentListViewDataItem) holder.itemView;

                // Resetting before setting clears whatever a recycled view showed for its previous
                // entry.
                viewListViewDataItem.resetItemData();
                viewListViewDataItem.setItemData(jsonObjectDataItem);
                // Checkable children take their state from "isChecked", which is false when the
                // key is absent.
                if (holder.itemView instanceof Checkable) {
                    boolean isChecked = jsonObjectDataItem.optBoolean("isChecked");
                    ((Checkable) holder.itemView).setChecked(isChecked);
                }

                // The row's listener is read when each action fires, so a later
                // setOnActionListener also reaches children that are already bound.
                viewListViewDataItem.setOnActionListener(new OnActionListener() {
                    @Override
                    public void onClick(JSONObject jsonObject) {
                        if (onActionListener != null) {
                            onActionListener.onClick(jsonObject);
                        }
                    }

                    @Override
                    public void onLongClick(JSONObject jsonObject) {
                        if (onActionListener != null) {
                            onActionListener.onLongClick(jsonObject);
                        }
                    }

                    @Override
                    public void onClickRetry(JSONObject jsonObject) {
                        if (onActionListener != null) onActionListener.onClickRetry(jsonObject);
                    }
                });
            }
            @Override
            public int getItemViewType(int position) {
                JSONObject jsonObjectDataItem;
                jsonObjectDataItem = adapterData.optJSONObject(position);
                Class itemDataType;
                itemDataType = (Class) jsonObjectDataItem.opt("dataType");
                return adapterDataTypes.indexOf(itemDataType);
            }
            @Override
            public int getItemCount() {
                return adapterData.length();
            }
        };

        recyclerView.setAdapter(adapter);

        // The scroll handler writes this value; it is 0 for an item that has never been scrolled.
        int scrollPosition = itemData.optInt("scrollPosition", 0);

        // restore the previously saved scroll position
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Saves the position on every state change, including while dragging, but reports tracking
     * only on settling past the first item. For example, coming to rest with item 3 first fully
     * visible stores 3 and sends the action. When no item is fully visible, the position read is
     * -1, which is stored and never reported.
     */
    private void onRecyclerViewScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

        if (itemData != null) {

            int scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();

            UtilsJSON.JSONObjectPut(itemData, "scrollPosition", scrollPosition);

            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollPosition > 0) {

                    // report the horizontal scroll for tracking
                    if (onActionListener != null) {
                        JSONObject jsonObject;
                        jsonObject = UtilsJSON.createJSONObjectFromList(
                                "action", "scrolledHorizontallyForTracking");
                        onActionListener.onClick(jsonObject);
                    }
                }
            }
        }

    }

    /**
     * Asks for more data when the last visible position plus 5 exceeds the item count. With 20
     * items, position 15 gives 20 > 20, which is false, and position 16 gives 21 > 20, which is
     * true. Every scroll callback that meets the test sends another "moreData" action.
     */
    private void onRecyclerViewScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (itemData.optBoolean("isLoadMoreChunks", false)) {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            int itemsBeforeEnd = 5;
            if (layoutManager.findLastVisibleItemPosition() + itemsBeforeEnd > recyclerView.getLayoutManager().getItemCount()) {
                if (onActionListener != null) {
                    JSONObject jsonObject;
                    jsonObject = UtilsJSON.createJSONObjectFromList("action", "moreData");
                    onActionListener.onClick(jsonObject);
                }
            }
        }
    }

    /**
     * Writes the action and the new type into itemData itself and sends that object; the buttons
     * are not changed here, only on a later setItemData.
     */
    private void onClickSubscribe() {
        if (onActionListener != null) {
            UtilsJSON.JSONObjectPut(itemData, "action", "subscribe");
            UtilsJSON.JSONObjectPut(itemData, "subscribeType", SubscribeType.ADDED);
            onActionListener.onClick(itemData);
        }
    }

    /**
     * The title is parsed as HTML.
     */
    private void setTitle(String title) {
        textViewTitle.setText(Html.fromHtml(title));
    }

    /**
     * -1 means there is no resource. With no item, the image is hidden and cleared. Otherwise the
     * feed user cached under "feedId" supplies the icon URL, and if nothing is cached the image is
     * left as it was.
     */
    private void setHeaderImageResourceId(int resourceId) {
        if (resourceId == -1) {

            if (itemData == null) {
                imageViewTitle.setVisibility(GONE);
                imageViewTitle.setImageDrawable(null);
            }
            else {
                String feedId = itemData.optString("feedId");
                JSONObject jsonObjectFeedUser = DataAccessLayerUsers.getDataFromCache(feedId);
                if (jsonObjectFeedUser != null) {
                    setHeaderImageUrl(jsonObjectFeedUser.optString("icon"));
                }
            }
        }
        else {
            imageViewTitle.setImageResource(resourceId);
            imageViewTitle.setVisibility(VISIBLE);
        }
    }

    private void setHeaderImageUrl(String headerImageUrl) {
        if (headerImageUrl == null) {
            return;
        }

        imageViewTitle.setVisibility(VISIBLE);
        imageViewTitle.setUrl(headerImageUrl, null, 0, 0, true, null);
    }

    /**
     * Null or any value not handled below leaves both views unchanged.
     */
    private void setSubscribeType(SubscribeType subscribeType) {
        if (subscribeType == SubscribeType.HIDDEN) {
            textViewSubscribe.setVisibility(GONE);
            textViewSubscribed.setVisibility(GONE);
        }
        else if (subscribeType == SubscribeType.ADD) {
            textViewSubscribe.setVisibility(VISIBLE);
            textViewSubscribed.setVisibility(GONE);
        }
        else if (subscribeType == SubscribeType.ADDED) {
            textViewSubscribe.setVisibility(GONE);
            textViewSubscribed.setVisibility(VISIBLE);
            textViewSubscribed.setText(context.getResources().getString(R.string.home_trending_subscribed));
        }
        else if (subscribeType == SubscribeType.AUTO_ADDED) {
            textViewSubscribe.setVisibility(GONE);
            textViewSubscribed.setVisibility(VISIBLE);
            textViewSubscribed.setText(context.getResources().getString(R.string.home_trending_auto_subscribed));
        }
    }
}
