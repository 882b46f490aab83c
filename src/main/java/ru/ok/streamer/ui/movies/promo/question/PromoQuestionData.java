/*
 * Carries the loader's result to the question form: the current user, plus phone and location,
 * both null when the second request fails.
 */
package ru.ok.streamer.ui.movies.promo.question;

import ru.ok.model.Location2;
import ru.ok.model.User;

public class PromoQuestionData {
    public User userInfo;
    public String phone;
    public Location2 location;

    public PromoQuestionData(User userInfo, String phone, Location2 location) {
        this.userInfo = userInfo;
        this.phone = phone;
        this.location = location;
    }
}
