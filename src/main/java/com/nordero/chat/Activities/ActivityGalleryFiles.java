/*
 * Lets the user pick one or several image or video files from a folder and hands the choice on,
 * either back to the caller as a result or to a preview screen. The files come from the static
 * folderFiles array, which a caller must fill before starting the activity. prepareAdapter copies
 * that reference into response and lays the files out in rows of getNumberOfColumns items.
 * Selection is kept on the file objects themselves as an "isSelected" flag: setSelectedFiles
 * toggles it, getSelectedFiles reads it back and clearSelectedFiles resets it. Item clicks and
 * menu buttons change that flag and isSelectMode, and updateMenuBar then redraws the title and
 * buttons from both.
 */
package com.nordero.chat.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.nordero.chat.Components.gallery.ComponentGalleryFilesItem;
import com.nordero.chat.Components.gallery.ComponentGalleryFilesRow;
import com.nordero.chat.Components.listView.ComponentListView;
import com.nordero.chat.Components.listView.ComponentListViewBlank;
import com.nordero.chat.Components.listView.ComponentListViewLoading;
import com.nordero.chat.Components.menuBar.ComponentMenuBar;
import com.nordero.chat.Components.popups.ComponentPopup;
import com.nordero.chat.R;
import com.nordero.chat.Utils.Utils;
import com.nordero.chat.Utils.UtilsGoToActivity;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsTracking;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGalleryFiles extends Activity
{
    private static final String TAG = "ActivityGalleryFiles";
    private Context context;

    /**
     * Static so a caller can hand over the file objects without an intent; each entry is a
     * JSONObject with a "uri" string. It must be set before prepareAdapter runs, and the
     * "isSelected" flags written during selection are stored on these shared objects.
     */
    public static JSONArray folderFiles;

    /**
     * Upper bound on selected files. With 1, the default when the extra is absent, a tap replaces
     * the previous choice.
     */
    private int maxSelections;

    private String chatId;

    private String title;

    /**
     * The same array object as folderFiles at the moment prepareAdapter ran; every selection read
     * and write goes through it.
     */
    private JSONArray response;

    /**
     * True while the user builds a multi-file selection; in this mode taps only toggle files
     * instead of confirming a single pick.
     */
    private boolean isSelectMode;

    /**
     * When true, "ok" returns the selection to the caller instead of opening a preview.
     */
    private boolean isProfilePicture;

    private String folderName;

    /**
     * Compared with "images" and "videos" to choose the preview screen when "ok" is pressed.
     */
    private String folderType;

    private BaseAdapter baseAdapter;

    private RelativeLayout layoutMain;

    private ComponentMenuBar componentMenuBar;

    private ComponentListView componentListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
    }

    /**
     * Init activity data.
     */
    public void init()
    {
        context = this;

        setContentView(R.layout.activity_gallery_files);

        // instantiate member variables
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        componentMenuBar = (ComponentMenuBar) findViewById(R.id.componentMenuBar);
        componentListView = (ComponentListView) findViewById(R.id.componentListView);

        // fix status bar height
        Utils.fixStatusBarHeight(context, layoutMain);

        // get data from intent
        chatId = getIntent().getStringExtra("chatId");
        title = getIntent().getStringExtra("title");
        folderName = getIntent().getStringExtra("folderName");
        folderType = getIntent().getStringExtra("folderType");
        maxSelections = getIntent().getIntExtra("maxSelections", 1);
        isProfilePicture = getIntent().getBooleanExtra("isProfilePicture", false);

        // refresh views according to data
        if (title != null)
        {
            componentMenuBar.setTitle(title);
        }

        // prepare menu bar
        componentMenuBar.setOnActionListenerButtons(new ComponentMenuBar.OnActionListenerButtons()
        {
            @Override
            public void onClickButton(final String itemId)
            {
                onClickMenuBarButton(itemId);
            }
        });

        // reset buttons horizontal scale
        componentMenuBar.getButton("select").imageButton.setScaleX(1);
        componentMenuBar.getButton("ok").imageButton.setScaleX(1);

        // prepare list view adapter
        prepareAdapter();

        // reset select mode
        setIsSelectionMode(false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // When a preview screen finishes with RESULT_OK, its intent is passed straight through as
        // this activity's result and this screen closes too, so the result reaches whoever started
        // it.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes a visible popup first; only a press with no popup showing leaves the screen.
        if (ComponentPopup.isVisible())
        {
            ComponentPopup.hide();
        }
        else
        {
            finish();
            UtilsGoToActivity.setActivityTransition(context);
        }
    }

    /**
     * Prepare ListView adapter
     */
    private void prepareAdapter()
    {
        // create loading ListView footer
        ComponentListViewLoading progressBarFooter = new ComponentListViewLoading(context);
        componentListView.addViewFooter(progressBarFooter);
        ((ComponentListViewLoading) componentListView.getViewFooter()).setVisible(false);

        // disable pull to refresh at the top
        componentListView.setRefreshingTopEnabled(false);

        // Only a reference is kept: later edits to folderFiles elements show up here, but
        // assigning a new array to folderFiles after this does not.
        response = folderFiles;

        // prepare data adapter
        baseAdapter = new BaseAdapter()
        {
            @Override
            public int getViewTypeCount()
            {
                return 1;
            }

            @Override
            public int getItemViewType(int position)
            {
                return 0;
            }

            @Override
            public int getCount()
            {
                // number of rows needed to show all files
                int numberOfCols = ComponentGalleryFilesRow.getNumberOfColumns(context);
                // Rows equal the file count divided by the column count, rounded up: 10 files in 3
                // columns give ceil(3.33) = 4 rows, and the last row holds one file. An empty
                // array gives zero rows.
                int count = (int) Math.ceil((float) response.length() / (float) numberOfCols);

                return count;
            }

            @Override
            public Object getItem(int position)
            {
                return response.opt(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view;

                // if is ListView footer item
                if (convertView instanceof ComponentListViewLoading || convertView instanceof ComponentListViewBlank)
                {
                    // Recycled footer-type views are never turned into rows; a new blank view is
                    // returned in their place.
                    view = new ComponentListViewBlank(parent.getContext());
                }

                // if is list item view
                else
                {
                    ComponentGalleryFilesRow componentGalleryFilesRow;

                    if (convertView == null)
                    {
                        componentGalleryFilesRow = new ComponentGalleryFilesRow(parent.getContext());

                        view = componentGalleryFilesRow;
                    }
                    else
                    {
                        view = convertView;
                    }

                    // A recycled row still holds its old items, so resetItems clears them before
                    // new data is set. Without it, a short last row would also show files from an
                    // earlier row.
                    componentGalleryFilesRow = (ComponentGalleryFilesRow) view;

                    // reset all items before refreshing data
                    componentGalleryFilesRow.resetItems();

                    // update all items data
                    int numberOfCols = ComponentGalleryFilesRow.getNumberOfColumns(context);

                    for (int i = 0; i < numberOfCols; i++)
                    {
                        // The file index is row * columns + column. With 3 columns, row 3 covers
                        // indexes 9 to 11, and the loop stops at the first index past the end of
                        // response.
                        if (position * numberOfCols + i >= response.length())
                        {
                            break;
                        }

                        JSONObject jsonObjectData = response.optJSONObject(position * numberOfCols + i);

                        // pass data for item row
                        componentGalleryFilesRow.setItem(i, jsonObjectData);

                        // prepare listeners
                        componentGalleryFilesRow.setOnActionListener(new ComponentGalleryFilesRow.OnActionListener()
                        {
                            @Override
                            public void onClick(JSONObject jsonObjectData, ComponentGalleryFilesItem componentGalleryFilesItem)
                            {
                                onClickListViewItem(jsonObjectData, componentGalleryFilesItem);
                            }

                            @Override
                            public void onLongClick(JSONObject jsonObjectData, ComponentGalleryFilesItem componentGalleryFilesItem)
                            {
                                onLongClickListViewItem(jsonObjectData, componentGalleryFilesItem);
                            }
                        });
                    }
                }

                return view;
            }
        };

        componentListView.setAdapter(baseAdapter);

        // prepare listener used when scrolling in the ListView
        componentListView.setOnActionListener(new ComponentListView.OnActionListener()
        {
            @Override
            public void onRefreshTop()
            {

            }

            @Override
            public void onScrollStart()
            {
            }

            @Override
            public void onScrollReachedTop()
            {

            }

            @Override
            public void onScrollReachedBottom()
            {

            }

            @Override
            public void onScrollStop()
            {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll
                    (
                            AbsListView view,
                            int firstVisibleItem,
                            int visibleItemCount,
                            int totalItemCount,
                            int scrollOffsetTop,
                            int scrollExtent,
                            int scrollRange,
                            int scrollOffsetBottom,
                            int scrollDirection
                    )
            {
            }
        });
    }

    /**
     * Handle click in List View item.
     *
     * @param itemData             Data of the clicked item.
     * @param itemReferenceInScene Reference of the clicked item.
     */
    private void onClickListViewItem(final JSONObject itemData, final ComponentGalleryFilesItem itemReferenceInScene)
    {
        // clear all current selected files, when select multiple is not activated
        if (maxSelections == 1 && ! itemReferenceInScene.isSelected())
        {
            // With single selection, tapping a new file drops the old pick first, so the count
            // check below passes and the tap swaps the choice. Tapping the file that is already
            // picked skips this step and just unselects it.
            clearSelectedFiles();
        }

        // check if user hit the maximum selections
        if (itemReferenceInScene.isSelected() || getSelectedFiles().length() < maxSelections)
        {
            // Reached when the tap unselects a file or the limit is not yet met; with
            // maxSelections 3 and three files chosen, a tap on a fourth file is ignored.
            String uri = itemData.optString("uri");

            setSelectedFiles(uri);

            updateMenuBar();

            // Unselecting the last chosen file leaves select mode.
            if (getSelectedFiles().length() == 0)
            {
                setIsSelectionMode(false);
            }

            baseAdapter.notifyDataSetChanged();

            // Outside select mode, a single tap that leaves exactly one file chosen confirms it at
            // once, as if "ok" were pressed.
            if (! isSelectMode && getSelectedFiles().length() == 1)
            {
                onClickMenuBarButton("ok");
            }
        }
    }

    /**
     * Handle long click in List View item.
     *
     * @param itemData             Data of the clicked item.
     * @param itemReferenceInScene Reference of the clicked item.
     */
    private void onLongClickListViewItem(JSONObject itemData, final ComponentGalleryFilesItem itemReferenceInScene)
    {
        // A long press starts select mode with the pressed file toggled; while already in select
        // mode it does nothing.
        if (! isSelectMode)
        {
            String uri = itemData.optString("uri");

            setSelectedFiles(uri);

            setIsSelectionMode(true);

            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handle clicks in the menu bar buttons.
     *
     * @param itemId The button clicked item id name.
     */
    private void onClickMenuBarButton(String itemId)
    {
        if (itemId.equals("select"))
        {
            setIsSelectionMode(true);

            UtilsTracking.sendGAEvent(context, "ui_action_Folder", "MultipleChoiceSign", "", 0);
        }
        else if (itemId.equals("ok"))
        {
            JSONArray selectedFiles = getSelectedFiles();

            // if is only to choose profile picture
            if (isProfilePicture)
            {
                // The "result" extra is the JSON text of the selected file objects, their
                // "isSelected" flags included.
                Intent intent = new Intent();
                intent.putExtra("result", selectedFiles.toString());
                setResult(RESULT_OK, intent);
                finish();
                UtilsGoToActivity.setActivityTransition(context);
            }

            // if is image chooser
            else if (folderType.equals("images"))
            {
                UtilsGoToActivity.goToActivityGalleryPreviewImage(context, chatId, selectedFiles, title);
            }

            // if is video chooser
            else if (folderType.equals("videos"))
            {
                UtilsGoToActivity.goToActivityGalleryPreviewVideo(context, chatId, selectedFiles, title);
            }

            // After confirming, the selection and the mode are reset, so this screen shows no
            // picks when it comes back into view.
            setIsSelectionMode(false);

            clearSelectedFiles();

            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set if items are on select mode or not, used for choose multiple files for send.
     *
     * @param isSelectMode True if select mode is enable or not.
     */
    private void setIsSelectionMode(boolean isSelectMode)
    {
        this.isSelectMode = isSelectMode;

        // Every mode change redraws the menu bar, so the title and buttons match the new state.
        updateMenuBar();
    }

    /**
     * Update menu bar according to current status.
     */
    private void updateMenuBar()
    {
        int numberOfSelections = getSelectedFiles().length();

        // Three states: select mode with nothing chosen prompts the user to tap, select mode with
        // picks shows the count and "ok", and normal mode shows the folder title and "select".
        if (isSelectMode)
        {
            if (numberOfSelections == 0)
            {
                String strTitle = context.getString(R.string.activity_gallery_files_tapToSelect);
                componentMenuBar.setTitle(strTitle);
                componentMenuBar.setButtonVisible("select", false);
                componentMenuBar.setButtonVisible("ok", false);
            }
            else
            {
                String strTitle = context.getString(R.string.activity_gallery_files_numberOfSelections);
                // The %%numberOfSelections%% token in the resource text is replaced by the current
                // count.
                strTitle = strTitle.replaceAll("%%numberOfSelections%%", "" + numberOfSelections);
                componentMenuBar.setTitle(strTitle);
                componentMenuBar.setButtonVisible("select", false);
                componentMenuBar.setButtonVisible("ok", true);
            }
        }
        else
        {
            componentMenuBar.setTitle(title);
            componentMenuBar.setButtonVisible("select", true);
            componentMenuBar.setButtonVisible("ok", false);
        }
    }

    /**
     * Toggle selection of one file URI.
     *
     * @param fileToSelect URI of the file to toggle.
     */
    private void setSelectedFiles(String fileToSelect)
    {
        // Wraps the single URI in a one-element array, so both overloads share the same toggle
        // logic.
        setSelectedFiles(UtilsJSON.createJSONArrayFromList(fileToSelect));
    }

    /**
     * Toggle selection of all given files.
     *
     * @param filesToSelect Array with all URIs of files to be toggled.
     */
    private void setSelectedFiles(JSONArray filesToSelect)
    {
        // Each URI flips the flag of the first file whose "uri" matches. A URI with no match
        // changes nothing, and a URI listed twice is flipped and then flipped back.
        for (int i = 0; i < filesToSelect.length(); i++)
        {
            String uriToSelect = filesToSelect.optString(i);

            for (int j = 0; j < response.length(); j++)
            {
                JSONObject jsonObjectData = response.optJSONObject(j);

                String uri = jsonObjectData.optString("uri");

                if (uriToSelect.equals(uri))
                {
                    boolean isSelected = jsonObjectData.optBoolean("isSelected", false);

                    // Because the flag is toggled rather than set, calling this twice with the
                    // same URI restores the previous state.
                    UtilsJSON.JSONObjectPut(jsonObjectData, "isSelected", ! isSelected);

                    break;
                }
            }
        }
    }

    /**
     * Get all selected file items.
     *
     * @return Array with all selected files.
     */
    private JSONArray getSelectedFiles()
    {
        // Built anew on every call by scanning all files, so it matches the current flags; its
        // elements are the same objects held in response.
        JSONArray selectedFiles = new JSONArray();

        for (int i = 0; i < response.length(); i++)
        {
            JSONObject jsonObjectData = response.optJSONObject(i);

            if (jsonObjectData.optBoolean("isSelected", false))
            {
                selectedFiles.put(jsonObjectData);
            }
        }

        return selectedFiles;
    }

    /**
     * Clear selection from all files.
     */
    private void clearSelectedFiles()
    {
        // The flag is written as false on every file rather than removed, so getSelectedFiles then
        // finds none selected.
        for (int i = 0; i < response.length(); i++)
        {
            JSONObject jsonObjectData = response.optJSONObject(i);
            UtilsJSON.JSONObjectPut(jsonObjectData, "isSelected", false);
        }
    }

}
