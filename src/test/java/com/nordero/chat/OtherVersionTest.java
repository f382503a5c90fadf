package com.nordero.chat;

import android.app.Activity;
import android.content.Intent;

import com.nordero.chat.Activities.*;
import com.nordero.chat.DataAccessLayer.DataAccessLayerChats;

import org.json.JSONArray;
import org.junit.Test;

import standin.ChatClient;

import static org.junit.Assert.assertFalse;

/** The other version's screens and services, now in the build, against the stand-in servers. */
public class OtherVersionTest extends AppTest {

    private static Intent intent(Class<?> activity, String... extras) {
        Intent intent = new Intent(context(), activity);
        intent.putExtra("x", "");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Jobs 52-59: every declared other-version screen opens when started by its intent. */
    @Test
    public void everyOtherVersionScreenOpens() throws Exception {
        String me = signIn("+15550001301", "Me");
        ChatClient other = new ChatClient(System.getProperty("chat.server"), "+15550001302").register("Other");
        String chatId = other.createGroup("Group", me);
        DataAccessLayerChats.getData(new JSONArray().put(chatId), false);
        DataAccessLayerChats.setChatIdStream(chatId);
        Class<?>[] screens = {ActivityChatCreate.class, ActivityEditText.class, ActivityEditWelcomeMessage.class,
                ActivityGroupInfoParticipants.class, ActivityGroupInfoPreview.class, ActivityGroupUpdateDetails.class,
                ActivityHomeTrendingCountrySelection.class, ActivityInviteLinkOptions.class, ActivityPublicGroupsMore.class,
                ActivityStreamEdit.class, ActivityTrendingCategoryArticles.class, ActivityUsers.class,
                ActivityStreamSettings.class, ActivityDailySuggestionSettings.class, ActivityGroupAddFeeds.class,
                ActivityGroupAddCustomFeeds.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = launch((Class<Activity>) screen, intent(screen, "chatId", chatId, "chatName", "Group",
                    "numOfUsers", "2", "chatDescription", "", "chatTags", "", "chatIcon", "", "welcomeMessage", "", "editText", "", "categoryId", "", "userCountryIso", "US", "extraRegionsFilter", "[]", "globalCountryFilter", "{\"title\":{\"en\":\"Global\"},\"countryCode\":\"GLOBAL\"}", "chatType", "publicGroup", "title", "Groups", "users", "[]", "origin", "groupInfo"));
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
