/*
 * Drives the news screens end to end under Robolectric: the sources list is launched, the test
 * waits for loaded rows, taps the first source row, then launches the intent that tap started as
 * the articles screen, whose first article row in turn starts the web view. The helpers find a
 * list's inner adapter by walking the view tree and click the container of the first row of a
 * given item class. Globals.language is a static shared with the app that chooses which sources
 * load, so each test sets it and an @After hook puts it back to English.
 */
package com.nordero.chat;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nordero.chat.Activities.ActivityNewsArticles;
import com.nordero.chat.Activities.ActivityNewsSources;
import com.nordero.chat.Activities.ActivityWebView;
import com.nordero.chat.Components.listView.ComponentListViewData;
import com.nordero.chat.Misc.Globals;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 39: news sources, a source's articles, an article in the web view. */
public class NewsTest extends AppTest {

    /**
     * Delegates to GroupsTest.backgroundDone, the wait shared by other test classes, so work this
     * test left running does not spill into the next one.
     */
    @org.junit.After
    public void waitForBackground() throws Exception {
        GroupsTest.backgroundDone();
    }


    @After
    public void englishAgain() throws Exception {
        // Globals is static and outlives the test, so the unknown language set by the
        // empty-results test would otherwise reach later tests.
        Globals.language = "en";
    }

    /**
     * Wraps settle() so it can lead a waitFor condition: it always returns true, letting the &&
     * chain go on to the real checks after pending work has run.
     */
    static boolean settled() {
        settle();
        return true;
    }

    /** The list's own adapter, without its header and footer. */
    static ListAdapter rows(View root) {
        // A ListView with header or footer views hands out a HeaderViewListAdapter, so the wrapped
        // adapter is returned to count and draw only the data rows.
        if (root instanceof ListView) {
            ListAdapter adapter = ((ListView) root).getAdapter();
            return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        }
        // Depth-first over the children; the first ListView found wins, and null comes back when
        // the tree holds none.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListAdapter found = rows(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the first row drawn by the given item class. */
    static void tapFirst(ComponentListViewData list, Class<?> itemClass) {
        // Each row is drawn fresh through getView with no recycled view, and the click reaches
        // whatever listener getView attached to its container.
        ListAdapter adapter = rows(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (itemClass.isInstance(row)) {
                row.findViewById(R.id.layoutContainer).performClick();
                return;
            }
        }
        // Fails the test, naming the item class, when no drawn row is of that class.
        throw new AssertionError("no row of " + itemClass.getSimpleName());
    }

    @Test
    public void readAnArticleFromASource() {
        Globals.language = "en";
        ActivityNewsSources sources = launch(ActivityNewsSources.class, new Intent().putExtra("activityTitle", "News"));
        ComponentListViewData sourceList = sources.findViewById(R.id.componentListViewData);
        // getAdapterData() is checked for null before its length, since it is unset until the
        // first load arrives.
        waitFor("sources", () -> settled() && sourceList.getAdapterData() != null && sourceList.getAdapterData().length() > 0);
        tapFirst(sourceList, com.nordero.chat.Components.newsSources.ComponentNewsSourcesSourceItem.class);
        // The tap only records the intent; Robolectric does not start the activity, so the test
        // checks its target class and launches it itself.
        Intent articlesIntent = nextStarted();
        assertEquals(ActivityNewsArticles.class.getName(), articlesIntent.getComponent().getClassName());

        ActivityNewsArticles articles = launch(ActivityNewsArticles.class, articlesIntent);
        ComponentListViewData articleList = articles.findViewById(R.id.componentListViewData);
        waitFor("articles", () -> settled() && articleList.getAdapterData() != null && articleList.getAdapterData().length() > 0);
        tapFirst(articleList, com.nordero.chat.Components.newsArticles.ComponentNewsArticlesSourceItem.class);
        Intent web = nextStarted();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        launch(ActivityWebView.class, web);
    }

    @Test
    public void noSourcesInALanguageShowsNoResults() {
        // A language code no source uses, so the source list comes back empty and the no-results
        // text must become visible.
        Globals.language = "zz";
        ActivityNewsSources sources = launch(ActivityNewsSources.class, new Intent().putExtra("activityTitle", "News"));
        View noResults = sources.findViewById(R.id.textViewNoResultsFound);
        waitFor("the empty answer", () -> settled() && noResults.getVisibility() == View.VISIBLE);
    }
}
