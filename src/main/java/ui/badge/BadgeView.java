/*
 * A badge that shows a number next to a target view. Its setters return the badge so calls can be
 * chained, and Callback reports events by id with the badge and a view.
 */
package ui.badge;

import android.view.View;

/**
 * Interface for badge view
 */
public interface BadgeView {

  BadgeView setBadgeNumber(int badgeNumber);

  BadgeView setBadgeOffset(int gravity, float offset, boolean isDpValue);

  BadgeView setTargetView(View view);

  BadgeView setAnimated(boolean animated);

  BadgeView setBadgeColor(int pColor);

  void setHideWhenZero(boolean hideWhenZero);

  int getBadgeNumber();

  interface Callback {
    void onBadgeEvent(int eventId, BadgeView badgeView, View v);
  }
}
