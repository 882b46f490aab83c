package ru.ok.notification;

/**
 * Each value equals its constant's name, and these values are joined into the push subscription
 * options.
 */
public enum NotificationChannel2 {
	DETAILED("DETAILED"),

	/**
	 * канал настройки звукового сигнала уведомлений
	 */
	SOUND("SOUND"),

	/**
	 * канал настройки режима вибрации для уведомлений
	 */
	VIBRATION("VIBRATION"),

	/**
	 * канал настройки мигания индикатора на устройстве
	 */
	LED("LED");

	public final String value;

	NotificationChannel2(String value) {
		this.value = value;
	}
}
