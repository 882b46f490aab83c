/*
 * Looks up promo stream settings from PMS and supplies promo screen texts. findStream parses the
 * list stored under promo.streamId, which defaults to an empty list, and hasStream just tests its
 * result for null. PromoTexts returns each text from PMS by its key, with a bundled string
 * resource passed as the default.
 */
package ru.ok.streamer.ui.movies.promo;

import android.content.Context;

import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.camera.PromoStream;

public final class PromoStreams {
    public static PromoStream findStream(String streamId) {
        List<PromoStream> streams = PromoStream.parseList(PMS.getString("promo.streamId", "[]"));
        // A null id finds nothing instead of failing in contains.
        if (streamId == null) {
            return null;
        }
        PromoStream best = null;
        // A stream matches when its id, preceded by '#', occurs anywhere in the given string, and
        // among matches the longest id wins. For "live #abc1" with ids abc and abc1 both match,
        // and abc1 is returned. Equal lengths keep the first match in the list.
        for (PromoStream stream: streams) {
            if (streamId.contains("#" + stream.streamId)
                    && (best == null || stream.streamId.length() > best.streamId.length())) {
                best = stream;
            }
        }
        return best;
    }

    public static boolean hasStream(String tag) {
        return findStream(tag) != null;
    }

    public static final class PromoTexts {
        /**
         * Each text getter reads one PMS key and passes the bundled resource string as the default
         * for that key.
         */
        public static String getChooseTypeDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_choose_type", context.getString(R.string.promo_message_start));
        }

        public static String getTextQuestionTitle(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text_title", context.getString(R.string.create_text_question));
        }

        public static String getVideoDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video", context.getString(R.string.video_question_title));
        }

        public static String getTextLabel(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text", context.getString(R.string.text_question_title));
        }

        public static String getTextDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text_description", context.getString(R.string.create_text_question_txt));
        }

        public static String getVideoHint(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video_description", context.getString(R.string.create_video_question_txt));
        }

        public static String getVideoTitle(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video_title", context.getString(R.string.create_video_question));
        }

        public static String getSendButtonText(Context context){
            return PMS.from(context).getStringValue("putin.string.send_question", context.getString(R.string.promo_send_button_text));
        }

        public static String getSuccessDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.success_description", context.getString(R.string.promo_message_send_ok_message));
        }

        public static String getSuccessTitle(Context context){
            return PMS.from(context).getStringValue("putin.string.success_title", context.getString(R.string.promo_message_send_ok));
        }

    }
}
