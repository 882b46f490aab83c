/*
 * Maps a command name carried in an Android Bundle to a new instance of the matching BaseCommand
 * subclass. The only entry point, createCommand, reads the "COMMAND_NAME" string, switches on it,
 * and returns either a fresh, unconfigured object or null. It keeps no state between calls, so
 * each call builds a separate command and any further use of the extras is left to the caller.
 */
package ok.android.api.service;

import android.os.Bundle;
import android.text.TextUtils;

import app.donation.DonationCommand;
import ok.android.api.feed.DeleteFeedOperation;
import app.language.set.SetLanguagesOperation;
import ok.android.api.auth.AnonymLoginOperation;
import ok.android.api.auth.FinishRegistrationOperation;
import ok.android.api.auth.FinishRestoreOperation;
import ok.android.api.auth.LoginByOkTokenOperation;
import ok.android.api.auth.LoginByPasswordOperation;
import ok.android.api.auth.LoginNewUserByOkTokenOperation;
import ok.android.api.auth.UpdateCredentialsOperation;
import app.auth.login.UpdatePasswordTask;
import app.task.logout.LogoutTask;
import app.payment.PaymentCommand;
import app.task.privacy.AcceptPrivacyPolicyTask;
import app.task.promo.SendPromoMessageTask;
import app.task.registration.CreateRegisterSessionTask;
import app.task.registration.LoginByRegistrationTask;
import app.task.registration.PhoneCodeRequestTask;
import app.task.registration.StartWithRegistrationTask;
import app.login.facebook.FacebookLoginCommand;
import app.login.google.GoogleLoginCommand;
import app.register.verify.RegisterVerifyCommand;
import app.stream.create.CreateStreamCommand;
import app.stream.create.GetLivePublishUrlsCommand;
import app.group.subscribe.SubscribeGroupAction;
import app.group.subscribe.SubscribeLiveAction;
import app.video.action.VideoDeleteAction;
import app.video.action.VideoUpdateAction;
import app.task.command.BaseCommand;
import ok.android.login.password.ChangePasswordTask;

public final class ServiceCommands {

    /**
     * Each call allocates a new command, and nothing is cached or reused. The result carries no
     * data from extras, so the returned object knows only its class, not which name selected it.
     */
    public static BaseCommand createCommand(Bundle extras) {
        BaseCommand st = null;

        // Bundle.getString yields null when the key is absent. extras itself must be non-null, or
        // this line throws NullPointerException.
        String commandName = extras.getString("COMMAND_NAME");
        // The emptiness check also screens out null, which matters because switching on a null
        // String throws NullPointerException. A missing or empty name falls through to return
        // null.
        if (!TextUtils.isEmpty(commandName)) {
            // A String switch compares with equals, so matching is exact and case-sensitive.
            // Because there is no default branch, a name not listed here leaves st null.
            switch (commandName) {

                case "LOGIN_BY_PASSWORD":
                    st = new LoginByPasswordOperation();
                    break;
                case "ANONYM_LOGIN":
                    st = new AnonymLoginOperation();
                    break;
                case "LOGOUT":
                    st = new LogoutTask();
                    break;
                case "LOGIN_BY_OK_TOKEN":
                    st = new LoginByOkTokenOperation();
                    break;
                case "LOGIN_BY_REGISTRATION":
                    st = new LoginByRegistrationTask();
                    break;
                case "CREATE_REGISTER_SESSION":
                    st = new CreateRegisterSessionTask();
                    break;
                case "REGISTER_BY_LIB_VERIFY":
                    st = new RegisterVerifyCommand();
                    break;
                case "LOGIN_NEW_USER_BY_OK_TOKEN":
                    st = new LoginNewUserByOkTokenOperation();
                    break;

                // login by social
                case "LOGIN_BY_GOOGLE":
                    st = new GoogleLoginCommand();
                    break;
                case "LOGIN_BY_FACEBOOK":
                    st = new FacebookLoginCommand();
                    break;

                // SUBSCRIBE builds SubscribeLiveAction while UN_SUBSCRIBE builds
                // SubscribeGroupAction. Keep each pairing exactly as written when adding or
                // renaming cases.
                case "SUBSCRIBE":
                    st = new SubscribeLiveAction();
                    break;
                case "UN_SUBSCRIBE":
                    st = new SubscribeGroupAction();
                    break;
                case "VIDEO_DELETE":
                    st = new VideoDeleteAction();
                    break;
                case "VIDEO_UPDATE":
                    st = new VideoUpdateAction();
                    break;
                case "CREATE_STREAM":
                    st = new CreateStreamCommand();
                    break;
                case "GET_LIVE_PUBLISH_URLS":
                    st = new GetLivePublishUrlsCommand();
                    break;
                // This name is lowercase, unlike the others, so a sender passing "CHANGE_PASSWORD"
                // gets null back.
                case "change_password":
                    st = new ChangePasswordTask();
                    break;
                case "SET_LANGUAGES":
                    st = new SetLanguagesOperation();
                    break;
                case "DELETE_FEED":
                    st = new DeleteFeedOperation();
                    break;
                case "SEND_PROMO_MESSAGE":
                    st = new SendPromoMessageTask();
                    break;
                case "ACCEPT_PRIVACY_POLICY":
                    st = new AcceptPrivacyPolicyTask();
                    break;
                // Three names fall through to one DonationCommand. The constructor gets no
                // argument, so the instance does not learn here which of the three matched.
                case "DONATION_CRATE_DRAFT":
                case "DONATION_SETUP_TARGET":
                case "DONATION_DOWNLOAD_SOUND":
                    st = new DonationCommand();
                    break;
                // Likewise, the three payment names share one PaymentCommand.
                case "PAYMENT_RESERVE":
                case "PAYMENT_CONFIRM":
                case "PAYMENT_CONFIRM_ALL":
                    st = new PaymentCommand();
                    break;

                case "VERIFY_PHONE":
                    st = new PhoneCodeRequestTask();
                    break;
                case "UPDATE_CREDENTIALS":
                    st = new UpdateCredentialsOperation();
                    break;

                case "FINISH_REGISTRATION":
                    st = new FinishRegistrationOperation();
                    break;
                case "START_WITH_REGISTRATION":
                    st = new StartWithRegistrationTask();
                    break;

                case "FINISH_RESTORE":
                    st = new FinishRestoreOperation();
                    break;
                case "UPDATE_PASSWORD":
                    st = new UpdatePasswordTask();
                    break;
            }
        }


        // Null here means no command was recognised. For example, extras with COMMAND_NAME "LOGIN"
        // or an empty string both reach this line with st still null, so callers must check before
        // use.
        return st;
    }

}
