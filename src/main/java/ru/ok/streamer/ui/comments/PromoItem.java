/*
 * Chat item of type PROMO holding the promo whose button text the chat list shows.
 */
package ru.ok.streamer.ui.comments;

import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.ui.movies.promo.model.Promo;

public class PromoItem extends Message2 {

    public Promo promo;

    public PromoItem(Promo promo) {
        super("PROMO", nextSeq());
        this.promo = promo;
    }

}
