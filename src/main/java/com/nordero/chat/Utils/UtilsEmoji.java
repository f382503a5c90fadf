/*
 * Builds and serves the emoji picker's data from the emoji.json asset. init loads a pair of tab
 * icons per category, filters each emoji entry and adds its character and drawable, then groups
 * the codes into ordered category lists; all of this is held in static fields. The getters only
 * return those fields, so they give null until init has run, and they may give partial data if
 * init fails partway. Recently used codes are kept apart in local storage under a per-user key,
 * with the newest first and capped at a fixed length.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilsEmoji {

    private static final String TAG = "UtilsEmoji";

    /**
     * Cap on stored recent codes; once the list passes it, addToRecentlyUsedEmojies cuts it at
     * this index.
     */
    private static final int RECENT_TAB_MAX_LIMIT = 100;

    /**
     * Every kept emoji entry, keyed by its hex code such as "1f600", with unicodeString,
     * resourceId and drawable added by init.
     */
    private static JSONObject emojisData = null;
    /**
     * For each category, a pair of tab icons under drawableSelected and drawableDisabled, held as
     * Drawable objects rather than JSON text.
     */
    private static JSONObject categoriesData = null;
    /**
     * One {category, unicodes} object per non-empty category, in the order of the categories set
     * built in init.
     */
    private static JSONArray emojis = null;


    /**
     * Reassigns all three fields on each call. Any exception, such as a malformed asset or a
     * missing drawable, ends the whole method in the catch block, and the fields not yet built
     * keep their earlier value.
     */
    public static void init(Context context) {

        try {
            // Decides which categories are kept and the order of groups in emojis. An entry whose
            // category is not here, such as "diversity", is dropped even though categoriesData has
            // icons for it.
            LinkedHashSet<String> categories = new LinkedHashSet<>(Arrays.asList(
                    "recent", "people", "nature", "food", "activity", "travel", "objects", "symbols", "flags"));

            categoriesData = new JSONObject();

            UtilsJSON.JSONObjectPut(categoriesData, "recent", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_recent_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_recent_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "activity", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_activity_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_activity_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "diversity", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_diversity_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_diversity_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "flags", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_flag_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_flag_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "food", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_foods_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_foods_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "nature", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_nature_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_nature_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "objects", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_objects_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_objects_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "people", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_smiles_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_smiles_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "symbols", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_symbol_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_symbol_disabled)));
            
            UtilsJSON.JSONObjectPut(categoriesData, "travel", UtilsJSON.createJSONObjectFromList(
                    "drawableSelected", context.getResources().getDrawable(R.drawable.emoji_group_travel_selected),
                    "drawableDisabled", context.getResources().getDrawable(R.drawable.emoji_group_travel_disabled)));

            emojisData = new JSONObject();
            JSONObject emojisFromFile = new JSONObject(UtilsJSON.loadJSONFromAsset(context, "emoji.json"));

            for (Iterator<String> iterator = emojisFromFile.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject value = emojisFromFile.optJSONObject(key);
                String unicode = value.optString("unicode");
                String category = value.optString("category");

                // Keeps only codes with no '-' separator, meaning a single code point, so that
                // Integer.parseInt below sees one hex number. Multi-part sequences are skipped.
                if (countChars(unicode, '-') <= 0 && categories.contains(category)) {
                    unicode = unicode.replaceAll("-", "_");
                    value.put("unicode", unicode);

                    // Example: "1f600" parses to 128512, which is above 0xFFFF, so
                    // Character.toChars yields a surrogate pair and unicodeString has length 2.
                    int iconUnicode = Integer.parseInt(unicode, 16);

                    String unicodeString = new String(Character.toChars(iconUnicode));
                    value.put("unicodeString", unicodeString);

                    // Looks up a drawable named emoji_ plus the code, such as emoji_1f600.
                    // getIdentifier gives 0 when no such drawable exists, getDrawable(0) then
                    // throws, and that aborts init.
                    int resourceId = context.getResources().getIdentifier("emoji_" + unicode, "drawable", context.getPackageName());
                    value.put("resourceId", resourceId);

                    Drawable drawable = context.getResources().getDrawable(resourceId);
                    value.put("drawable", drawable);

                    emojisData.put(unicode, value);
                }
            }

            // The array returned for key emoji_order is scanned in order below, so its order
            // becomes the order of codes within each group.
            JSONArray emojiesSorted = UtilsJSON.JSONObjectToJSONArray(emojisData);
            emojiesSorted = UtilsJSON.JSONArraySortAsLong(emojiesSorted, "emoji_order", true);

            emojis = new JSONArray();
            // Scans the whole array once per category, so the cost is the number of categories
            // times the number of emojis.
            for (Iterator<String> iteratorEmojisCategories = categories.iterator(); iteratorEmojisCategories.hasNext(); ) {
                String category = iteratorEmojisCategories.next();
                JSONObject group = new JSONObject();
                group.put("category", category);

                JSONArray unicodes = new JSONArray();
                for (int i = 0; i < emojiesSorted.length(); i++) {
                    JSONObject emoji = emojiesSorted.optJSONObject(i);
                    if (emoji.optString("category").equals(category)) {
                        String emojiUnicode = emoji.optString("unicode");
                        unicodes.put(emojiUnicode);
                    }
                }
                group.put("unicodes", unicodes);

                // Empty categories get no group, so emojis can have fewer entries than the set,
                // and its indexes need not match the set's positions.
                if (unicodes.length() > 0) {
                    emojis.put(group);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 for an empty string.
     */
    private static int countChars(String str, char ch) {
        int counter = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                counter++;
            }
        }
        return counter;
    }


    public static JSONObject getEmojisData() {
        return emojisData;
    }

    public static JSONObject getCategoriesData() {
        return categoriesData;
    }

    public static JSONArray getEmojis() {
        return emojis;
    }


    /**
     * Reads the current user's stored list and defaults to "[]". A null from createJSONArray, for
     * example from unparsable stored text, becomes a new empty array, so callers never get null.
     */
    public static JSONArray getRecentlyUsedEmojies() {
        Context context = ChatMahal.getInstance().getApplicationContext();

        String recentStr = UtilsLocalStorage.getLocalStorageString(context, "emojis", "recentEmojis_" + Utils.getUserId(), "[]");
        JSONArray recentEmojies = UtilsJSON.createJSONArray(recentStr);

        if (recentEmojies == null) {
            recentEmojies =  new JSONArray();
        }

        return recentEmojies;
    }

    /**
     * Null or empty codes are ignored and nothing is written.
     */
    public static void addToRecentlyUsedEmojies(String unicode) {

        if (unicode != null && unicode.length() != 0) {

            Context context = ChatMahal.getInstance().getApplicationContext();
            JSONArray recentEmojies = UtilsEmoji.getRecentlyUsedEmojies();

            // Puts the new code first. Adding "b" to ["a","b"] passes ["b","a","b"] to
            // JSONArrayRemoveDuplicates, so the new code sits at index 0 before duplicates are
            // removed.
            recentEmojies = UtilsJSON.JSONArrayConcatenate(UtilsJSON.createJSONArray("[\"" + unicode + "\"]"), recentEmojies);
            recentEmojies = UtilsJSON.JSONArrayRemoveDuplicates(recentEmojies);

            // Runs only when the list is longer than the cap, for example at 101 entries, and
            // calls JSONArrayRemove with index 100.
            if (recentEmojies.length() > RECENT_TAB_MAX_LIMIT) {
                recentEmojies = UtilsJSON.JSONArrayRemove(recentEmojies, RECENT_TAB_MAX_LIMIT);
            }

            // Written back under the same per-user key that getRecentlyUsedEmojies reads.
            UtilsLocalStorage.setLocalStorageString(context, "emojis", "recentEmojis_" + Utils.getUserId(), recentEmojies.toString());
        }
    }
}
