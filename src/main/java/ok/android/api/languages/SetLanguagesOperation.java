/*
 * Saves the user's spoken languages. buildArgs flattens the items into one comma-separated string
 * of titles. run sends it in SetLanguagesSpokenRequest and stores the success flag under RESULT.
 */
package ok.android.api.languages;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

import ok.android.client.ApiClient;
import ru.ok.response.SuccessUtils;
import ru.ok.api.language.SetLanguagesSpokenRequest;
import ru.ok.parcel.StringPairItem;
import ru.ok.streamer.api.command.Command;

public class SetLanguagesOperation extends Command
{
    private static final String LANGUAGES = "LANGUAGES";

    public static Bundle buildArgs(ArrayList<StringPairItem> languages, ResultReceiver resultReceiver)
    {
        Bundle result = newCommandBundle("SET_LANGUAGES", true);
        result.putParcelable("RESULT_RECEIVER", resultReceiver);
        // Titles are joined with commas and no trailing separator: titles "A" and "B" give "A,B",
        // and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < languages.size(); i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(languages.get(i).title);
        }
        result.putString(LANGUAGES, sb.toString());
        return result;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        final String languages = args.getString(LANGUAGES);
        final SetLanguagesSpokenRequest request = new SetLanguagesSpokenRequest(languages);
        final boolean isSuccess = SuccessUtils.isSuccess(ApiClient.getInstance().execute(request));
        // An unsuccessful response is reported as false in RESULT while run still returns 0.
        result.putBoolean("RESULT", isSuccess);
        return 0;
    }
}
