/*
 * Chat item of type FINISH_PROMO carrying its promo, queued by CommentsAdapter when that promo's
 * end time arrives.
 */
package ru.ok.streamer.ui.comments;

import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.ui.movies.promo.model.Promo;

public class FinishPromoItem extends Message2 {
    public Promo promo;

    public FinishPromoItem(Promo promo) {
        super("FINISH_PROMO", nextSeq());
        this.promo = promo;
    }
}
