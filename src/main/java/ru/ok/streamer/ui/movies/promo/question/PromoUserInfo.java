/*
 * Carries the profile, phone and location that PromoUserLoader fetches to prefill the promo form;
 * phone and location may be null.
 */
package ru.ok.streamer.ui.movies.promo.question;

import ru.ok.model.Location2;
import ru.ok.model.User;

public class PromoUserInfo {

	public User profile;
	public String phone;
	public Location2 location;

	public PromoUserInfo(User profile, String phone, Location2 location) {
		this.profile = profile;
		this.phone = phone;
		this.location = location;
	}
}
