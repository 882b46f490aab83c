/*
 * Describes the users.changePassword API call, writing the old and new passwords as its
 * parameters; ChangePasswordTask builds and executes it.
 */
package ok.android.login.password;

import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class ChangePasswordRequest extends NamedRequest {

    final String newPassword;
    final String oldPassword;

    public ChangePasswordRequest(String oldPassword, String newPassword) {
        super("users.changePassword");
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.OLD_PASSWORD, oldPassword);
        builder.putString(ApiParam.PASSWORD, newPassword);
    }

}
