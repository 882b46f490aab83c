/*
 * Finds which configured promo stream a message refers to by hashtag, and supplies promo screen
 * texts that PMS settings can override. findPromo parses the list stored under the PMS key
 * promo.streamId on every call, using "[]" as the default. It then matches each entry's id as a
 * tag against the message, and hasPromo only checks whether findPromo found one.
 */
package ru.ok.streamer.ui.movies.promo;

import android.content.Context;

import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.camera.PromoStream;

public final class PromoUtils {

    public static PromoStream findPromo(final String message){
        final List<PromoStream> promos = PromoStream.parseList(PMS.getString("promo.streamId", "[]"));
        // The settings list is parsed before this check, so a null message still costs a parse and
        // then yields null.
        if (message == null) return null;
        for (final PromoStream promo: promos){
            // The first listed promo whose tag appears as a whole tag wins. "#12" does not
            // match a message containing only "#123".
            if (containsTag(message, "#" + promo.id)){
                return promo;
            }
        }
        return null;
    }

    public static boolean hasPromo(final String message){
        return findPromo(message) != null;
    }

    /**
     * A hit counts only if the tag ends at the end of the message or before a character that is
     * not a letter, digit or underscore. The character before the tag is not checked, so "a#12"
     * matches "#12", and "vote #12!" matches because '!' follows.
     */
    private static boolean containsTag(final String message, final String tag){
        int from = message.indexOf(tag);
        while (from >= 0){
            final int end = from + tag.length();
            if (end == message.length()) return true;
            final char next = message.charAt(end);
            if (!Character.isLetterOrDigit(next) && next != '_') return true;
            // Searching again from one past the previous hit finds later occurrences, as in "#123
            // #12", where only the second one counts.
            from = message.indexOf(tag, from + 1);
        }
        return false;
    }

    /**
     * Each getter reads the PMS string for its key, passing the bundled string resource as the
     * default value.
     */
    public static final class PromoStrings {
        public static String getChooseTypeDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_choose_type", context.getString(R.string.promo_message_start));
        }

        public static String getTextQuestionTitle(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text", context.getString(R.string.text_question_title));
        }

        public static String getTextQuestionDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text_description", context.getString(R.string.create_text_question_txt));
        }

        public static String getTextQuestionHeading(Context context){
            return PMS.from(context).getStringValue("putin.string.description_text_title", context.getString(R.string.create_text_question));
        }

        public static String getVideoQuestionTitle(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video", context.getString(R.string.video_question_title));
        }

        public static String getVideoQuestionDescription(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video_description", context.getString(R.string.create_video_question_txt));
        }

        public static String getVideoQuestionHeading(Context context){
            return PMS.from(context).getStringValue("putin.string.description_video_title", context.getString(R.string.create_video_question));
        }

        public static String getSendQuestionText(Context context){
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
