/*
 * Pairs the parsed promo list with the push list; PromoParser always fills both, possibly empty.
 */
package ru.ok.streamer.ui.movies.promo.model;

import java.util.List;

public class PromoResponse {

    public final List<Promo> promos;
    public final List<PromoPush> pushes;

    public PromoResponse(List<Promo> promos, List<PromoPush> pushes) {
        this.promos = promos;
        this.pushes = pushes;
    }
}
