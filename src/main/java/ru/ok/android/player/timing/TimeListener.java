package ru.ok.android.player.timing;

/**
 * Слушатель тиков
 */
public interface TimeListener {

    /**
     * Вызывается по таймеру тиков
     *
     * @param position время от начала отсчёта в миллисекундах
     */
    void onTimeUpdate(long position);

}
