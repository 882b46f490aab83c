/*
 * Submits a question from a user, as text or as a video reference, through
 * SubmitPresidentQuestionRequest. createPromoMessageBundle stores the name parts, location, phone,
 * text and video id under short keys, and run reads them back by the same keys.
 */
package ok.android.api.promo;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import ok.android.client.ApiClient;

import ru.ok.api.promo.SubmitPresidentQuestionRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.api.command.Command;

public class SendPromoMessageCommand extends Command {

    public static Bundle createPromoMessageBundle(String firstName, String lastName, String middleName,
                                                  String locationId, String phone, String text, String videoId, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("SEND_PROMO_MESSAGE");
        bundle.putString("f_name", firstName);
        bundle.putString("l_name", lastName);
        bundle.putString("m_name", middleName);
        bundle.putString("location_id", locationId);
        bundle.putString("phone", phone);
        bundle.putString("text", text);
        bundle.putString("video_id", videoId);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        final String firstName = data.getString("f_name");
        final String lastName = data.getString("l_name");
        final String middleName = data.getString("m_name");
        final String locationId = data.getString("location_id");
        final String phone = data.getString("phone");
        final String text = data.getString("text");
        final String videoId = data.getString("video_id");

        // A non-empty videoId selects withVideo and drops the text; an empty or missing one
        // selects withText. Both factories take phone before locationId, the reverse of the bundle
        // order.
        SubmitPresidentQuestionRequest request = TextUtils.isEmpty(videoId) ?
                SubmitPresidentQuestionRequest.withText(firstName, lastName, middleName, phone, locationId, text) :
                SubmitPresidentQuestionRequest.withVideo(firstName, lastName, middleName, phone, locationId, videoId);

        // The raw response is only written to the debug log. Nothing goes into resultData, so the
        // caller gets just the result code 0.
        String response = ApiClient.getInstance().execute(request).getRawBody();
        DebugLog.debug(response);
        return 0;
    }
}
