package ru.ok.streamer.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ok.live.R;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.main.SignedInApp;

/** Search from the main screen: live streams, videos, people and groups, and an empty query. */
@RunWith(AppTestRunner.class)
public class SearchAppTest {

    private SearchActivity search;

    /** Types a query, waits out the screen's typing pause, and shows the results of the given tab. */
    private View results(String query, int tab) throws Exception {
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TabLayout) search.findViewById(R.id.tabs)).getTabAt(tab).select();
        SignedInApp.idle();
        // the tab's page, laid out at its place in the pager
        ViewPager pager = search.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == tab * pager.getWidth()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** The names a query finds on a tab, once they show. */
    private void finds(String query, int tab, String... names) throws Exception {
        RecyclerView list = results(query, tab).findViewById(R.id.list);
        SignedInApp.waitFor("results for " + query, () -> SignedInApp.texts(list, R.id.name).equals(List.of(names)));
    }

    @Test
    public void streamsVideosPeopleGroupsAndAnEmptyQuery() throws Exception {
        MainActivity main = SignedInApp.start("boris", "boris-pass2");
        // the search offers a videos tab where the server's settings enable it: they arrive in the background at the start
        SignedInApp.waitFor("the server's settings", () -> PMS.from(main).getBooleanValue("search.videos.enabled", false));
        main.findViewById(R.id.tab_search).performClick();
        search = SignedInApp.next(main, SearchActivity.class);
        TabLayout tabs = search.findViewById(R.id.tabs);
        assertEquals("Live", tabs.getTabAt(0).getText().toString());
        assertEquals("Groups", tabs.getTabAt(3).getText().toString());

        finds("jazz", 0, "Jazz evening live");
        finds("kazan", 1, "Kazan Kremlin at night");
        finds("anna", 2, "Anna Petrova");
        finds("club", 3, "Live Music Club");

        // nothing typed: the hint instead of results
        View page = results("", 2);
        SignedInApp.waitFor("the hint", () -> ((RecyclerView) page.findViewById(R.id.list)).getChildCount() == 0);
        assertEquals(search.getString(R.string.hint_search2), ((TextView) page.findViewById(R.id.empty_view_title)).getText().toString());
    }
}
