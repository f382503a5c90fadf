/*
 * Shows a JSON array as a list in which each row object names, under "dataType", the view class
 * that draws it. A custom adapter builds or reuses a view of that class, binds the row through
 * ComponentListViewDataItem, keeps checked row positions in a sorted set, and relays row clicks to
 * one click listener. The inner component's first header is a blank container, and addViewHeader
 * swaps its content. After setAdapterData, call notifyDataSetChanged so the list redraws.
 */
package com.nordero.chat.Components.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nordero.chat.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentListViewData extends LinearLayout {

    private static final String TAG = "ComponentListViewData";

    private Context       context;
    private JSONArray     adapterData;
    /**
     * Adapter positions of checked rows, kept in ascending order by the TreeSet; header positions
     * are not counted.
     */
    private Set<Integer>  checkedItems;
    /**
     * Row classes used as view types; the type of a row is the index of its class here.
     */
    private List<Class>   adapterDataTypes;
    private BaseAdapter   baseAdapter;

    private ComponentListView      componentListView;
    private ComponentListViewBlank viewHeader;

    private OnActionListenerClick onActionListenerClick;

    public ComponentListViewData(Context context) {
        this(context, null, 0);
    }

    public ComponentListViewData(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentListViewData(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.component_list_view_data, this, true);

        componentListView = (ComponentListView) view.findViewById(R.id.componentListView);

        // The blank header is added before the adapter is set, so every later list position is
        // shifted by one header.
        if(!isInEditMode()) {
            viewHeader = new ComponentListViewBlank(context);
            componentListView.addViewHeader(viewHeader);
            prepareAdapter();
        }
    }

    private void prepareAdapter() {
        checkedItems       = new TreeSet<>();
        adapterDataTypes   = new ArrayList<>();
        adapterData        = new JSONArray();

        baseAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                // Reports at least one type, even when the type list is empty.
                return adapterDataTypes.size() == 0 ? 1 : adapterDataTypes.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Every row must be a JSONObject whose "dataType" is a Class. Because
                // setAdapterData adds one entry per row, duplicates included, indexOf returns the
                // first match. For rows [A, B, A], the list is [A, B, A], the type count is 3 and
                // row 2 gets type 0.
                JSONObject itemJSONObject = adapterData.optJSONObject(position);

                Class     type      = (Class) itemJSONObject.opt("dataType");
                int       typeIndex = adapterDataTypes.indexOf(type);

                return typeIndex;
            }

            @Override
            public int getCount() {
                return adapterData.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, final View view, ViewGroup viewGroup) {
                View result;

                // A recycled loading or blank view is never rebound; a fresh blank row is returned
                // instead.
                if(view instanceof ComponentListViewLoading || view instanceof ComponentListViewBlank) {
                    result = new ComponentListViewBlank(viewGroup.getContext());
                } else {
                    int itemViewType = getItemViewType(position);

                    View myView = view;
                    // Recycled views of another item class are replaced by a new instance of the item's class
                    if (myView == null || myView.getClass() != adapterDataTypes.get(itemViewType)) {
                        try {
                            Class<?> clazz = adapterDataTypes.get(itemViewType);
                            Constructor<?> ctor = clazz.getConstructor(Context.class);
                            myView = (View) ctor.newInstance(viewGroup.getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject itemJSONObject = adapterData.optJSONObject(position);

                    ComponentListViewDataItem componentDataItem = (ComponentListViewDataItem) myView;
                    // The old content is reset before the new row is bound, so a reused view keeps
                    // nothing from its last row.
                    componentDataItem.resetItemData();
                    componentDataItem.setItemData(itemJSONObject);

                    // Checkable rows take their checked state from checkedItems, with the header
                    // count added to reach the list position.
                    if (myView instanceof Checkable) {
                        ((ListView) viewGroup).setItemChecked(position + ((ListView) viewGroup).getHeaderViewsCount(), checkedItems.contains(position));
                    }

                    final View finalView = myView;
                    // Rebinding replaces the listener, so clicks always report the position of the
                    // latest bind.
                    componentDataItem.setOnActionListener(new ComponentListViewDataItem.OnActionListener() {
                        @Override
                        public void onClick(JSONObject itemData) {
                            // The view's checked state after the click decides whether the
                            // position is added to or removed from checkedItems.
                            if (finalView instanceof Checkable) {
                                if (((Checkable) finalView).isChecked()) {
                                    checkedItems.add(position);
                                } else {
                                    checkedItems.remove(position);
                                }
                            }
                            if (onActionListenerClick != null) onActionListenerClick.onClick(itemData);
                        }

                        @Override
                        public void onLongClick(JSONObject itemData) {
                            if (onActionListenerClick != null) onActionListenerClick.onLongClick(itemData);
                        }

                        @Override
                        public void onClickRetry(JSONObject itemData) {

                        }
                    });

                    result = myView;
                }

                return result;
            }
        };

        componentListView.setAdapter(baseAdapter);
    }

    /**
     * Replaces the rows and rebuilds the type list from them, dropping any types set earlier by
     * setAdapterDataTypes. Checked positions are cleared because they refer to the old rows.
     */
    public void setAdapterData(JSONArray adapterData) {
        this.adapterData = adapterData;

        adapterDataTypes.clear();

        for(int i = 0; i < adapterData.length(); i++) {
            JSONObject itemJSONObject = adapterData.optJSONObject(i);
            Class      type  = (Class)itemJSONObject.opt("dataType");
            adapterDataTypes.add(type);
        }

        checkedItems.clear();
    }

    public JSONArray getAdapterData() {
        return adapterData;
    }

    public void notifyDataSetChanged() {
        baseAdapter.notifyDataSetChanged();
    }

    public ComponentListView getComponentListView() {
        return componentListView;
    }

    public void setOnActionListenerClick(OnActionListenerClick onActionListenerClick) {
        this.onActionListenerClick = onActionListenerClick;
    }

    /**
     * Returns the checked rows in ascending position order.
     */
    public JSONArray getCheckedItems() {
        JSONArray result = new JSONArray();

        for(int i : checkedItems) {
            JSONObject itemJSONObject = adapterData.optJSONObject(i);
            result.put(itemJSONObject);
        }

        return result;
    }

    public void clearCheckedItems() {
        // Unchecks each row on the list, using the header offset, before the set is cleared.
        ListView listView = (ListView) getComponentListView().getListView();
        for (int i : checkedItems) {
            listView.setItemChecked(i + listView.getHeaderViewsCount(), false);
        }

        checkedItems.clear();
    }

    public void addViewHeader(View view) {
        // The blank header holds only one view, so the earlier content is removed first.
        viewHeader.removeAllViews();
        viewHeader.addView(view);
    }

    /**
     * Returns the blank header container, not the view given to addViewHeader.
     */
    public View getViewHeader() {
        return componentListView.getViewHeader();
    }

    public void addViewFooter(View view) {
        componentListView.addViewFooter(view);
    }

    public View getViewFooter() {
        return componentListView.getViewFooter();
    }

    public interface OnActionListenerClick {
        void onClick(JSONObject itemData);
        void onLongClick(JSONObject itemData);
    }


    /** Declares the row classes before any data, so the list knows its view types up front. */
    public void setAdapterDataTypes(Class... types) {
        // The next setAdapterData call overwrites these types.
        adapterDataTypes.clear();
        adapterDataTypes.addAll(java.util.Arrays.asList(types));
    }

}
