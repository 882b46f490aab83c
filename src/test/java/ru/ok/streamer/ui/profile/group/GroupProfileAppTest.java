/*
 * Drives the group profile screen end to end against the stub API, signed in as a seed user who is
 * the group's admin. The main screen builds the group's intent, and the test keeps that one intent
 * and reuses it for every later visit. It checks the header texts, the intent the menu sends out
 * for the group's page, the member count and the first rows of two tabs, then subscribes and
 * unsubscribes. Each change is checked twice: from the button's text right after the click, then
 * by reopening the screen until the server's state matches.
 */
package ru.ok.streamer.ui.profile.group;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.ok.streamer.ui.profile.Screens.revisitUntil;
import static ru.ok.streamer.ui.profile.Screens.rowText;
import static ru.ok.streamer.ui.profile.Screens.tab;
import static ru.ok.streamer.ui.profile.Screens.text;
import static ru.ok.streamer.ui.profile.Screens.visit;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.profile.Screens;

/** A group's profile as anna, its admin, opens it from the group's stream in a list. */
@RunWith(AppTestRunner.class)
public class GroupProfileAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        // Started once for the class, before any test signs in, since signing in sends the login
        // request to this server.
        ApiStubTestBase.startApiStub();
    }

    @Test
    public void groupProfileShowsItsHeaderAndTabsAndIsSubscribedTo() throws Exception {
        Screens.signIn("anna", "anna-pass1");
        // as a list's stream of the group opens it (BaseMoviesFragment2.onMovieClick)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // open only starts an activity from main, so the intent it built is read back from the
        // shadow.
        GroupProfileActivity.open(main, "2001");
        Intent groupProfile = shadowOf(main).getNextStartedActivity();

        GroupProfileActivity group = visit(GroupProfileActivity.class, groupProfile, R.id.name);
        assertEquals("Live Music Club", text(group, R.id.name));
        assertEquals("Moscow, Russia", text(group, R.id.address));
        // the menu's "Open profile" opens the group's page, not a share chooser
        shadowOf(group).clickMenuItem(R.id.menu_open_profile);
        Intent page = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://ok.ru/group/2001", page.getDataString());
        assertEquals("2 members", text(group, R.id.text_members_count));
        TabLayout tabs = group.findViewById(R.id.tabs);
        // The subscribers tab is taken as the last one, so the index follows the tab count; with
        // four tabs it is 3.
        int subscribers = tabs.getTabCount() - 1;
        assertEquals("Subscribers", tabs.getTabAt(subscribers).getText().toString());
        assertEquals("Jazz evening live", rowText(tab(group, 0), 0, R.id.name));
        assertEquals("Vera Smirnova", rowText(tab(group, subscribers), 0, R.id.name));
        // her own channel's subscriber count (Boris)
        assertEquals("1", rowText(tab(group, subscribers), 0, R.id.subscribers));

        assertEquals(group.getString(R.string.subscribe), text(group, R.id.subscribe));
        group.findViewById(R.id.subscribe_container).performClick();
        // This text flips at the click, before any server answer, so it shows only the screen's
        // own state.
        assertEquals(group.getString(R.string.you_subsribe), text(group, R.id.subscribe));
        // the server keeps it: the next visit shows anna subscribed
        group = revisitUntil(GroupProfileActivity.class, groupProfile, R.id.name,
                g -> g.getString(R.string.you_subsribe).equals(text(g, R.id.subscribe)));
        // After subscribing, the signed-in user is the second row (index 1), behind the subscriber
        // already in row 0.
        assertEquals("Anna Petrova", rowText(tab(group, subscribers), 1, R.id.name));

        group.findViewById(R.id.subscribe_container).performClick();
        // Unsubscribing is confirmed only by revisiting until the button reads subscribe again.
        revisitUntil(GroupProfileActivity.class, groupProfile, R.id.name,
                g -> g.getString(R.string.subscribe).equals(text(g, R.id.subscribe)));
    }
}
