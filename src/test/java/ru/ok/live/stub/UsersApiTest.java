package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.a.n.request.SetProfileDataRequest;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.Session;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.model.User;

/** Profile read and write through the app's user requests and parsers. */
public class UsersApiTest extends ApiStubTestBase {

    @Test
    public void profileEditShowsInCurrentUserAndUsersInfo() throws Exception {
        Session vera = session(signIn("vera", "vera-pass3"));
        call(vera, new SetProfileDataRequest("Vera", "Novikova", null, null, 2));

        User me = new UserParser(call(vera, new CurrentUserRequest()).getJsonObject()).parse();
        assertEquals("Vera Novikova", me.name);

        List<User> users = UserListParser.parseUsers(call(vera, new UserInfoRequest(new StringParamWriter("1003,1002"), false, UserField.values())).getJsonArray());
        assertEquals(2, users.size());
        assertEquals("Vera Novikova", users.get(0).name);
        assertEquals("1002", users.get(1).uid);
    }
}
