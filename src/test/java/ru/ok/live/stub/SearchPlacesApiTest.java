package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;

import java.util.List;

import ru.ok.places.city.City;
import ru.ok.places.parse.CitiesParser;
import ru.ok.places.parse.PlacesParser;
import ru.ok.places.place.Place;
import ru.ok.place.search.PlaceSearchRequest;
import ru.ok.search.CitiesSearchRequest;
import ru.ok.search.QuickSearchRequest;
import ru.ok.api.search.model.EntityType;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.geo.Direction;
import ru.ok.model.User;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.SupplierRequest;
import org.json.JSONObject;

/** Quick search, city search and nearby places through the app's requests and parsers. */
public class SearchPlacesApiTest extends ApiStubTestBase {

    @Test
    public void citySearchMatchesPartOfTheName() throws Exception {
        List<City> cities = new CitiesParser(call(anonymous(), new CitiesSearchRequest("kaz")).getJsonObject()).parse();
        assertEquals(1, cities.size());
        assertEquals("Kazan", cities.get(0).name);
    }

    @Test
    public void nearbyPlacesComeNearestFirst() throws Exception {
        Location here = new Location("test");
        here.setLatitude(55.73);
        here.setLongitude(37.60);
        List<Place> places = new PlacesParser(call(session(signIn("anna", "anna-pass1")), new PlaceSearchRequest(here, 2)).getJsonObject()).parse();
        assertEquals(2, places.size());
        assertEquals("5003", places.get(0).id);
        assertEquals("5001", places.get(1).id);
    }

    @Test
    public void quickSearchSuppliesTheFoundUsersToUsersInfo() throws Exception {
        JSONObject result = call(anonymous(), new ApiBatch("search")
                .add(new QuickSearchRequest("petrov", 20, EntityType.USER, null, Direction.FORWARD, null, null))
                .add(new UserInfoRequest(new RequestParamWriter(new SupplierRequest("search.quick.user_ids")), false, UserField.values())))
                .getJsonObject();
        List<User> users = UserListParser.parseUsers(result.getJSONArray("users_getInfo_response"));
        assertEquals(1, users.size());
        assertEquals("1001", users.get(0).uid);
    }
}
