package ru.ok.streamer.ui.movies.promo.question;

import ru.ok.api.users.model.Location;
import ru.ok.model.User;

/**
 * Loader result. profile is non-null whenever PromoUserLoader builds one.
 */
public class PromoUserInfo {

	public User profile;
	public String phone;
	public Location location;

	public PromoUserInfo(User profile, String phone, Location location) {
		this.profile = profile;
		this.phone = phone;
		this.location = location;
	}
}
