/*
 * Maps the command name stored under "COMMAND_NAME" in a bundle to a fresh command object. It
 * returns null when the name is missing, empty or not known. The bundle is only read to choose the
 * command, and nothing from it is handed to the constructors here. Each call builds a new
 * instance, so commands made here share no state through this factory.
 */
package ok.android.api.service;

import android.os.Bundle;
import android.text.TextUtils;

import ok.android.api.auth.AnonymLoginOperation;
import ok.android.api.auth.FinishRegistrationOperation;
import ok.android.api.auth.FinishRestoreOperation;
import ok.android.api.auth.LoginByOkTokenOperation;
import ok.android.api.auth.LoginByPasswordOperation;
import ok.android.api.auth.LoginByTokenOperation;
import ok.android.api.auth.LoginNewUserByOkTokenOperation;
import ok.android.api.auth.UpdateCredentialsOperation;
import ok.android.api.auth.UpdatePasswordCommand;
import ok.android.api.donation.DonationCommandHandler;
import ok.android.api.feed.DeleteFeedOperation;
import ok.android.api.languages.SetLanguagesOperation;
import ok.android.api.logout.LogoutCommand;
import ok.android.api.payment.PaymentCommandHandler;
import ok.android.api.privacy.AcceptPrivacyPolicyCommand;
import ok.android.api.promo.SendPromoMessageCommand;
import ok.android.api.registration.CreateRegisterSessionCommand;
import ok.android.api.registration.LoginByRegistrationCommand;
import ok.android.api.registration.SendPhoneCodeCommand;
import ok.android.api.registration.StartWithRegistrationCommand;
import ok.android.api.login.facebook.FacebookLogin;
import ok.android.api.login.google.GoogleLogin;
import ok.android.api.login.register.LibVerifyRegistration;
import ok.android.api.stream.CreateStream;
import ok.android.api.stream.GetLivePublishUrls;
import ok.android.api.subscription.Subscribe;
import ok.android.api.subscription.Unsubscribe;
import ok.android.api.video.VideoDeleteProcessor;
import ok.android.api.video.VideoUpdateProcessor;
import ok.android.login.password.ChangePasswordTask;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.api.command.Command;

public final class ServiceCommandFactory {

    /**
     * commandData must be non-null, since getString is called on it directly. The returned null
     * covers both an empty name and an unmatched one, so a caller can't tell these apart from the
     * result.
     */
    public static Command createCommand(Bundle commandData) {
        String commandName = commandData.getString("COMMAND_NAME");

        // isEmpty catches a missing key, which yields null, as well as an empty string. It runs
        // before the switch, which would throw on a null String.
        if (TextUtils.isEmpty(commandName)) {
            return null;
        }

        DebugLog.debug("ServiceUtils execute: " + commandName);

        // Matching is exact and case-sensitive, so "change_password" must be sent in lower case
        // while the other names are upper case.
        switch (commandName) {
            case "LOGIN_BY_PASSWORD":
                return new LoginByPasswordOperation();
            case "LOGIN_BY_TOKEN":
                return new LoginByTokenOperation();
            case "ANONYM_LOGIN":
                return new AnonymLoginOperation();
            case "FINISH_REGISTRATION":
                return new FinishRegistrationOperation();
            case "UPDATE_PASSWORD":
                return new UpdatePasswordCommand();
            case "UPDATE_CREDENTIALS":
                return new UpdateCredentialsOperation();
            case "FINISH_RESTORE":
                return new FinishRestoreOperation();
            // These three names all yield the same handler type. The constructor gets no name, so
            // nothing here tells the handler which of the three was asked for.
            case "DONATION_CRATE_DRAFT":
            case "DONATION_SETUP_TARGET":
            case "DONATION_DOWNLOAD_SOUND":
                return new DonationCommandHandler();
            // As with the donation names, the three payment names share one handler and are not
            // told apart at this point.
            case "PAYMENT_RESERVE":
            case "PAYMENT_CONFIRM":
            case "PAYMENT_CONFIRM_ALL":
                return new PaymentCommandHandler();
            case "SET_LANGUAGES":
                return new SetLanguagesOperation();
            case "SUBSCRIBE":
                return new Subscribe();
            case "UN_SUBSCRIBE":
                return new Unsubscribe();
            case "GET_LIVE_PUBLISH_URLS":
                return new GetLivePublishUrls();
            case "CREATE_STREAM":
                return new CreateStream();
            case "DELETE_FEED":
                return new DeleteFeedOperation();
            case "VERIFY_PHONE":
                return new SendPhoneCodeCommand();
            case "LOGIN_BY_OK_TOKEN":
                return new LoginByOkTokenOperation();
            case "LOGIN_NEW_USER_BY_OK_TOKEN":
                return new LoginNewUserByOkTokenOperation();
            case "LOGOUT":
                return new LogoutCommand();
            case "VIDEO_UPDATE":
                return new VideoUpdateProcessor();
            case "VIDEO_DELETE":
                return new VideoDeleteProcessor();
            case "SEND_PROMO_MESSAGE":
                return new SendPromoMessageCommand();
            case "change_password":
                return new ChangePasswordTask();
            case "START_WITH_REGISTRATION":
                return new StartWithRegistrationCommand();
            case "CREATE_REGISTER_SESSION":
                return new CreateRegisterSessionCommand();
            case "LOGIN_BY_REGISTRATION":
                return new LoginByRegistrationCommand();
            case "REGISTER_BY_LIB_VERIFY":
                return new LibVerifyRegistration();
            case "ACCEPT_PRIVACY_POLICY":
                return new AcceptPrivacyPolicyCommand();
            case "LOGIN_BY_FACEBOOK":
                return new FacebookLogin();
            case "LOGIN_BY_GOOGLE":
                return new GoogleLogin();
            // Unknown names, including a typo or a differently cased name, fall through to null
            // rather than throwing.
            default:
                return null;
        }
    }

}
