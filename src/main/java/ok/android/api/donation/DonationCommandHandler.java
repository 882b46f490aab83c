/*
 * Runs donation commands in the background. The static build*Command methods pack a command name,
 * an optional ResultReceiver and positional "paramN" extras into a Bundle. run later reads the
 * name and sends the params to the matching worker, which either calls the API through the shared
 * ApiClient instance or downloads a sound file. run puts the outcome in resultBundle under
 * "value1"/"value2", or puts any thrown exception under "error", and returns 0 in each case. The
 * static getValue, getValuePair and getError helpers read those same keys back.
 */
package ok.android.api.donation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import ok.android.client.ApiClient;

import ru.ok.android.util2.StreamUtils;
import ru.ok.model.donate.Donate;
import ru.ok.model.donate.KeyedLabel;
import ru.ok.model.donate.TimeSlot;
import ru.ok.api.donation.parser.DonationParser;
import ru.ok.video.donate.AssignDonationTargetRequest;
import ru.ok.video.donate.CreateDonateRequest;
import ru.ok.video.donate.CreateOrUpdateDonationTargetRequest;
import ru.ok.video.donate.GetAvailableDonatesRequest;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.streamer.api.command.Command;

public final class DonationCommandHandler extends Command {

    /**
     * Executes the available-donates request synchronously and parses the reply into Donate items.
     * run has no branch for it, so callers invoke it directly and must handle the thrown
     * exceptions themselves.
     */
    public static ArrayList<Donate> fetchCrates() throws ApiException, JSONException {
        return DonationParser.parseDonationItems(ApiClient.getInstance().execute(new GetAvailableDonatesRequest()));
    }

    /**
     * Reads the url and local path stored by the DONATION_DOWNLOAD_SOUND branch of run. A null
     * bundle yields null, but a bundle without those keys yields a pair of nulls.
     */
    public static Pair<String, String> getValuePair(Bundle resultBundle) {
        return resultBundle != null ? Pair.create(resultBundle.getString("value1"), resultBundle.getString("value2")) : null;
    }

    /**
     * The unchecked generic return lets the caller's expected type choose R, so a type mismatch
     * fails with ClassCastException at the call site, not here.
     */
    public static <R extends Parcelable> R getValue(Bundle resultBundle) {
        return resultBundle != null ? resultBundle.getParcelable("value1") : null;
    }

    /**
     * A null result means run recorded no failure under "error".
     */
    public static <E extends Exception> E getError(Bundle resultBundle) {
        return resultBundle != null ? (E) resultBundle.getSerializable("error") : null;
    }

    /**
     * These positional keys must match the ones read in the DONATION_CRATE_DRAFT branch of run.
     * The receiver is stored only when it is non-null.
     */
    public static Bundle buildCrateDraftCommand(Donate donate, String message, String vid, String ownerId, boolean isAnonymous, ResultReceiver receiver) {
        Bundle b = commandBundle("DONATION_CRATE_DRAFT");
        if (receiver != null) {
            b.putParcelable("RESULT_RECEIVER", receiver);
        }
        b.putParcelable("param1", donate);
        b.putString("param2", message);
        b.putString("param3", vid);
        b.putString("param4", ownerId);
        b.putBoolean("param5", isAnonymous);
        return b;
    }

    public static KeyedLabel createCrateDraft(Donate donate, String message, String vid, String ownerId, boolean isAnonymous) throws ApiException, JSONException {
        // The amount and id come from donate, so a null donate throws NullPointerException, which
        // run then stores as the error.
        KeyedLabel draft = DonationParser.parseDonation(ApiClient.getInstance().execute(new CreateDonateRequest(donate.id, message, vid, donate.amount, ownerId, isAnonymous)));
        // A missing draft, or one without a label, becomes error code 5000 so the caller sees a
        // failure rather than an empty result.
        if (draft == null || TextUtils.isEmpty(draft.label)) {
            throw new ErrorResponseException(5000, "Draft creation failed", null, null, null);
        }
        return draft;
    }

    /**
     * startAmount and endTime are written only when non-null, because run uses containsKey to turn
     * a missing key back into null; getLong alone would give 0. Note that param2 holds startAmount
     * and param3 holds the goal.
     */
    public static Bundle buildSetupTargetCommand(String vid, long amountGoal, Long startAmount, String note, Long endTime, ResultReceiver receiver) {
        Bundle b = commandBundle("DONATION_SETUP_TARGET");
        if (receiver != null) {
            b.putParcelable("RESULT_RECEIVER", receiver);
        }
        b.putString("param1", vid);
        if (startAmount != null) {
            b.putLong("param2", startAmount);
        }
        b.putLong("param3", amountGoal);
        b.putString("param4", note);
        if (endTime != null) {
            b.putLong("param5", endTime);
        }
        return b;
    }

    private static TimeSlot setupTarget(String vid, long amountGoal, Long startAmount, String note, Long endTime) throws ApiException, JSONException {
        ApiClient client = ApiClient.getInstance();
        // The target is created or updated first. It is assigned to the video only when parsing
        // gave a timeslot and vid is non-empty, so an empty vid leaves the target unassigned but
        // still returned.
        TimeSlot timeslot = DonationParser.parseDonationTargetResponse(client.execute(new CreateOrUpdateDonationTargetRequest(amountGoal, startAmount, note, endTime)));
        if (!(timeslot == null || TextUtils.isEmpty(vid))) {
            client.execute(new AssignDonationTargetRequest(vid, timeslot.targetId));
        }
        return timeslot;
    }

    public static Bundle buildDownloadSoundCommand(String url, ResultReceiver receiver) {
        Bundle b = commandBundle("DONATION_DOWNLOAD_SOUND");
        if (receiver != null) {
            b.putParcelable("RESULT_RECEIVER", receiver);
        }
        b.putString("param1", url);
        return b;
    }

    // Reuses the cached sound file when it was downloaded from the same url.
    private static Pair<String, String> downloadSound(Context ctx, String url) throws IOException {
        // A null or empty url returns at once, without touching preferences or files.
        if (TextUtils.isEmpty(url)) {
            return Pair.create(url, null);
        }
        SharedPreferences p = ctx.getSharedPreferences("Donation", Context.MODE_PRIVATE);
        String prefPath = p.getString("soundPath", null);
        String prefUrl = p.getString("soundUrl", null);
        File file = null;
        if (!TextUtils.isEmpty(prefPath)) {
            file = new File(prefPath);
        }
        if (file != null) {
            // A missing file has length 0, so a cache entry whose file was deleted falls through
            // to a fresh download. An existing file for a different url is removed.
            if (file.length() > 0 && TextUtils.equals(prefUrl, url)) {
                return Pair.create(url, prefPath);
            }
            if (file.exists()) {
                file.delete();
            }
        }
        // The keys are cleared before downloading, so a failed download leaves no entry pointing
        // at a deleted file.
        p.edit().remove("soundPath").remove("soundUrl").commit();
        String filename = "donation_sound.mp3";
        int lastSlashIndex = url.lastIndexOf('/');
        if (lastSlashIndex > 0 && lastSlashIndex < url.length() - 1) {
            filename = url.substring(lastSlashIndex + 1);
        }
        File dirFile = new File(ctx.getFilesDir(), "Donation");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File soundFile = new File(dirFile, filename);
        if (soundFile.exists()) {
            soundFile.delete();
        }
        // A false result means the rename failed. The url is returned with a null path and nothing
        // is cached. IOExceptions from the download propagate to run.
        if (!downloadToFile(ctx, url, soundFile)) {
            return Pair.create(url, null);
        }
        // commit writes synchronously, so the cache entry is stored before the path is returned.
        p.edit().putString("soundPath", soundFile.getPath()).putString("soundUrl", url).commit();
        return Pair.create(url, soundFile.getPath());
    }

    /**
     * Returns renameTo's result; non-200 responses and stream errors throw IOException instead.
     */
    public static boolean downloadToFile(Context ctx, String url, File dstFile) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second limits apply to connecting and to each blocking read.
        urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(5));
        urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(5));
        int responseCode = urlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            urlConnection.disconnect();
            throw new IOException("Http request failed with response code: " + responseCode);
        }
        // The temp file is created only after the status check, with a random UUID prefix in the
        // cache directory.
        File tmpFile = File.createTempFile(UUID.randomUUID().toString(), null, ctx.getCacheDir());
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = urlConnection.getInputStream();
            fos = new FileOutputStream(tmpFile, true);
            byte[] buffer = new byte[2048];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                fos.write(buffer, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
            // renameTo reports failure by returning false rather than by throwing.
            return tmpFile.renameTo(dstFile);
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(fos);
            urlConnection.disconnect();
            // After a successful rename the temp path no longer exists, so this delete only
            // removes the partial file left by a failed or interrupted copy.
            tmpFile.delete();
        }
    }

    /**
     * A missing COMMAND_NAME makes the switch throw NullPointerException, and an unknown name
     * throws IllegalArgumentException. Both land in the catch like worker failures, so callers
     * must check for an error with getError, not rely on the return code.
     */
    @Override
    protected int run(Context ctx, Bundle intentBundle, Bundle resultBundle) throws Exception {
        try {
            switch (intentBundle.getString("COMMAND_NAME")) {
                case "DONATION_CRATE_DRAFT":
                    resultBundle.putParcelable("value1", createCrateDraft((Donate) intentBundle.getParcelable("param1"), intentBundle.getString("param2"), intentBundle.getString("param3"), intentBundle.getString("param4"), intentBundle.getBoolean("param5", false)));
                    break;
                case "DONATION_SETUP_TARGET":
                    resultBundle.putParcelable("value1", setupTarget(intentBundle.getString("param1"), intentBundle.getLong("param3"), intentBundle.containsKey("param2") ? intentBundle.getLong("param2") : null, intentBundle.getString("param4"), intentBundle.containsKey("param5") ? intentBundle.getLong("param5") : null));
                    break;
                case "DONATION_DOWNLOAD_SOUND":
                    Pair<String, String> pair = downloadSound(ctx, intentBundle.getString("param1"));
                    // value2 is the local file path, or null when no file was produced; value1
                    // echoes the requested url.
                    resultBundle.putString("value2", pair.second);
                    resultBundle.putString("value1", pair.first);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            resultBundle.putSerializable("error", e);
        }
        return 0;
    }
}
