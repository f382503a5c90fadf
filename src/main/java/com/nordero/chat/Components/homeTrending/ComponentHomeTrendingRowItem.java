/*
 * Shows a horizontally scrolling row of child list items inside one list entry, built from the
 * item's "data" array. Each entry's "dataType" holds a Class that is instantiated by reflection as
 * the child view. Children are bound through the ComponentListViewDataItem methods, and their
 * events are forwarded to this row's listener. The scroll listener stores the first fully visible
 * position back into the item so prepareAdapter can restore it when the item is bound again, and
 * it asks for more data near the end of the row when the item enables this. resetItemData detaches
 * the adapter before the view is reused.
 */
package com.nordero.chat.Components.homeTrending;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.listView.ComponentListViewDataItem;
import com.nordero.chat.Misc.CustomSnapHelper;
import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsJSON;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentHomeTrendingRowItem extends LinearLayout implements ComponentListViewDataItem {
    /**
     * The anonymous subclass's enclosing class yields this class's simple name without writing it
     * out.
     */
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    private Context context;
    private RelativeLayout layoutMain;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private JSONObject itemData;
    private JSONArray adapterData;
    private List<Class> adapterDataTypes;

    private OnActionListener onActionListener = null;

    public ComponentHomeTrendingRowItem(Context context) {
        this(context, null, 0);
    }

    public ComponentHomeTrendingRowItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ComponentHomeTrendingRowItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    public void init(final Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_home_trending_row_item, this, true);

        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        itemData = null;

        // SnapHelper.attachToRecyclerView throws if the RecyclerView already has an
        // OnFlingListener, so a snap helper is attached only when none is set.
        if(recyclerView.getOnFlingListener()==null) {
            CustomSnapHelper snapHelper = new CustomSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }

        // Both callbacks go to handlers that read itemData when the event happens, so they always
        // act on the item currently bound.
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
    }


    // ComponentListViewDataItem

    @Override
    public void setItemData(JSONObject itemData) {
        this.itemData = itemData;
        // The "data" array must be present. Each entry's "dataType" must be a Class object held in
        // memory, because opt returns the stored value and a string would fail the Class cast.
        adapterData = this.itemData.optJSONArray("data");

        adapterDataTypes = new ArrayList<>();
        for(int i=0; i<adapterData.length(); i++) {
            JSONObject data = adapterData.optJSONObject(i);
            Class clazz = (Class) data.opt("dataType");
            adapterDataTypes.add(clazz);
        }

        // Fixed size is declared only for an empty row.
        boolean hasFixedSize = (adapterDataTypes.size()<1) ? true : false;
        recyclerView.setHasFixedSize(hasFixedSize);

        prepareAdapter();
    }

    @Override
    public JSONObject getItemData() {
        return null;
    }

    @Override
    public void resetItemData() {
        // Detaching the adapter keeps a recycled row from showing the previous item's children,
        // and the null itemData makes later scroll events return early.
        itemData = null;

        adapter = null;
        adapterData = null;
        adapterDataTypes = null;
        recyclerView.setAdapter(null);
    }

    @Override
    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    private void prepareAdapter() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return adapterData.length();
            }

            @Override
            public int getItemViewType(int position) {
                JSONObject data = adapterData.optJSONObject(position);
                Class clazz = (Class) data.opt("dataType");
                // indexOf returns the first occurrence, so repeated classes share a view type; for
                // example, types [A, B, A] give view types 0, 1, 0.
                int indexType = adapterDataTypes.indexOf(clazz);

                return indexType;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = null;
                try {
                    // The child class needs a public constructor taking a Context, and reflection
                    // errors are printed rather than rethrown.
                    Class clazz = adapterDataTypes.get(viewType);
                    Constructor c = clazz.getConstructor(Context.class);
                    view = (View) c.newInstance(parent.getContext());
                }catch (Exception e) {
                    e.printStackTrace();
                }

                return new RecyclerView.ViewHolder(view) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                JSONObject itemData = adapterData.optJSONObject(position);

                ComponentListViewDataItem itemView = (ComponentListViewDataItem) holder.itemView;
                // Children are reset before binding because RecyclerView reuses them across
                // positions.
                itemView.resetItemData();
                itemView.setItemData(itemData);

                // Checkable children also take their checked state from the entry's isChecked,
                // which is false when absent.
                if(holder.itemView instanceof Checkable) {
                    boolean isSelected = itemData.optBoolean("isChecked");
                    ((Checkable)holder.itemView).setChecked(isSelected);
                }

                // Each bind sets a new listener that forwards child events to the row's listener,
                // read when the event happens, so a listener set after binding still receives
                // them.
                itemView.setOnActionListener(new OnActionListener() {
                    @Override
                    public void onClick(JSONObject item) {
                        if(onActionListener!=null) {
                            onActionListener.onClick(item);
                        }
                    }

                    @Override
                    public void onLongClick(JSONObject item) {
                        if(onActionListener!=null) {
                            onActionListener.onLongClick(item);
                        }
                    }

                    @Override
                    public void onClickRetry(JSONObject item) {
                        if(onActionListener!=null) onActionListener.onClickRetry(item);
                    }
                });

            }
        };
        recyclerView.setAdapter(adapter);

        // Restore the saved scroll position
        int scrollPosition = itemData.optInt("scrollPosition",0);
        // The position comes from the key written by onRecyclerViewScrollStateChanged and defaults
        // to 0 for a row not yet scrolled.
        recyclerView.scrollToPosition(scrollPosition);
    }



    private void onRecyclerViewScrollStateChanged(RecyclerView recyclerView,int state) {
        if(itemData==null) {
            return;
        }

        // Set current position
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The layout manager must be a LinearLayoutManager for this cast. The position is -1
        // (RecyclerView.NO_POSITION) when no child is fully visible, and that value is stored as
        // well.
        int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();

        UtilsJSON.JSONObjectPut(itemData,"scrollPosition",firstVisibleItemPos);
    }

    private void onRecyclerViewScrolled(RecyclerView recyclerView,int dx,int dy) {
        if(itemData==null) {
            return;
        }

        // Loading more is enabled per item and is off when the flag is absent.
        boolean isLoadMoreChunks = itemData.optBoolean("isLoadMoreChunks",false);
        if(!isLoadMoreChunks) {
            return;
        }

        // Ask for more data when close to the end of the row
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();
        // This fires when the last visible index is within the last four positions; with 20 items,
        // index 15 gives 20, which is not above 20, while index 16 gives 21 and fires. It fires on
        // every scroll callback in that range, so the listener can get repeated requests.
        if(lastVisibleItemPos+5 > recyclerView.getLayoutManager().getItemCount()) {
            if(onActionListener!=null) {
                // The request goes through onClick as a new object holding only action "moreData",
                // not the row's item.
                JSONObject jsonObject = UtilsJSON.createJSONObjectFromList("action","moreData");
                onActionListener.onClick(jsonObject);
            }
        }
    }
}
