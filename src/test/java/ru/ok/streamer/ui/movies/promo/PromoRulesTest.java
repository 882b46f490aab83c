/*
 * Checks the promo rules under Robolectric. PromoParser turns a settings JSON object into a
 * PromoResponse. PromoStorage.matches and filterVisible decide which promos a user's age, gender
 * and country let through, and PromoHeaderAdapter picks the current promo from those it is given.
 * The helper user builds a User whose location is null when no country is given, and promo parses
 * one promo object. The timing test reads the clock once and places each promo relative to that
 * moment.
 */
package ru.ok.streamer.ui.movies.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.ok.model.Gender;
import ru.ok.model.Location2;
import ru.ok.model.User;
import ru.ok.streamer.ui.movies.list.TopMovieAdapter;
import ru.ok.streamer.ui.movies.promo.data.PromoParser;
import ru.ok.streamer.ui.movies.promo.data.PromoStorage;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoResponse;

/** Which promos the Top tab shows: the settings' promo list, each one's audience, and the one current now. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromoRulesTest {

    private static User user(int age, Gender gender, String country) {
        return new User("1", "Ann", "Ann", "Lee", age, new ArrayList<>(), 0,
                country == null ? null : new Location2("7", "RU", country, "Moscow"), null, gender);
    }

    private static Promo promo(String json) throws Exception {
        // Wraps the object in a one-element promo array and returns the first parsed promo, so a
        // kind the parser drops would leave the list empty and get(0) would throw.
        return PromoParser.parse(new JSONObject("{\"promo\":[" + json + "]}")).promos.get(0);
    }

    @Test
    public void bannersAndLiveEventsAreReadUnknownKindsDropped() throws Exception {
        PromoResponse response = PromoParser.parse(new JSONObject("{\"promo\":["
                + "{\"type\":\"banner\",\"start\":10,\"duration\":5,\"button_text\":{\"en\":\"Ask\"}},"
                + "{\"type\":\"liveEvent\",\"start\":10,\"duration\":5,\"countdown\":3,\"countdown_img\":{\"en\":\"u\"}},"
                + "{\"type\":\"poll\"}],\"push\":[{\"start\":7},5]}"));
        // The poll kind is dropped, leaving the banner and the live event in their given order.
        assertEquals(2, response.promos.size());
        Promo banner = response.promos.get(0);
        assertEquals(0, banner.type);
        assertEquals("Ask", banner.buttonText.en);
        // With no countdown, the countdown start is the start itself, 10.
        assertEquals(10, banner.getCountdownStart());
        assertNull(banner.countdownImage);
        Promo live = response.promos.get(1);
        assertEquals(1, live.type);
        // A live event's countdown starts its countdown before its start: 10 - 3 = 7. Its end is
        // start plus duration: 10 + 5 = 15.
        assertEquals(7, live.getCountdownStart());
        assertEquals(15, live.getEndTime());
        // Of the two push entries, only the object is read; the bare number 5 is not.
        assertEquals(1, response.pushes.size());
    }

    @Test
    public void audienceByGenderCountryAndAgeWithExclusiveBounds() throws Exception {
        Promo everyone = promo("{\"type\":\"banner\"}");
        // The padded, capitalised gender value still matches Gender.FEMALE.
        Promo women = promo("{\"type\":\"banner\",\"filter\":{\"gender\":\" Female \"}}");
        Promo adults = promo("{\"type\":\"banner\",\"filter\":{\"min_age\":18,\"max_age\":30,\"countries\":[\"russia\",\"\"]}}");

        assertTrue(PromoStorage.matches(everyone, user(40, Gender.MALE, null)));
        assertTrue(PromoStorage.matches(women, user(40, Gender.FEMALE, null)));
        assertFalse(PromoStorage.matches(women, user(40, Gender.MALE, null)));
        // Both age bounds are exclusive: 18 and 30 fail, 19 passes. The country "russia" matches
        // "Russia" regardless of case.
        assertFalse(PromoStorage.matches(adults, user(18, null, "Russia")));
        assertTrue(PromoStorage.matches(adults, user(19, null, "Russia")));
        assertFalse(PromoStorage.matches(adults, user(30, null, "Russia")));
        assertFalse(PromoStorage.matches(adults, user(20, null, "France")));
        // an unknown age or country is no restriction
        assertTrue(PromoStorage.matches(adults, user(0, null, null)));
        // filterVisible keeps only the promos that matches accepts for this user.
        assertEquals(List.of(everyone), PromoStorage.filterVisible(List.of(everyone, women), user(40, Gender.MALE, null)));
    }

    @Test
    public void theCurrentPromoIsTheOneEndingFirst() throws Exception {
        long now = System.currentTimeMillis();
        // later ends at now + 99000. sooner's countdown starts at now - 5000 and it ends at now +
        // 25000, so it ends first. past ended at now - 4000.
        Promo later = promo("{\"type\":\"banner\",\"start\":" + (now - 1000) + ",\"duration\":100000}");
        Promo sooner = promo("{\"type\":\"liveEvent\",\"start\":" + (now + 5000) + ",\"countdown\":10000,\"duration\":20000}");
        Promo past = promo("{\"type\":\"banner\",\"start\":" + (now - 5000) + ",\"duration\":1000}");
        PromoHeaderAdapter adapter = new PromoHeaderAdapter(new TopMovieAdapter(RuntimeEnvironment.getApplication()),
                RuntimeEnvironment.getApplication());
        adapter.setItems(List.of(past, later));
        assertEquals(later, adapter.getCurrentPromo());
        // a live event counting down is current from its countdown's start
        adapter.setItems(List.of(later, sooner, past));
        assertEquals(sooner, adapter.getCurrentPromo());
        adapter.setItems(List.of(past));
        // A list holding only finished promos has no current one.
        assertNull(adapter.getCurrentPromo());
    }
}
