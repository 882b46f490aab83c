package ru.ok.android.player.timing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Служба тиков
 */
public abstract class BaseTimeScheduler {


    /**
     * Интервал в миллисекундах между тиками
     */
    private final long interval;

    /**
     * Список слушателей события тика
     */
    private List<TimeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * счетчик тиков
     */
    private long tickCount = 0L;

    /**
     * Конструктор службы
     *
     * @param interval интервал в миллисекундах между тиками
     */
    public BaseTimeScheduler(final long interval) {
        this.interval = interval;
    }

    /**
     * Добавление слушателя
     */
    public void addListener(final TimeListener listener) {
        listeners.add(listener);
    }

    /**
     * Удаление слушателя
     */
    public void removeListener(final TimeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Обнуление счетчика тиков
     */
    public void resetCounter() {
        tickCount = 0;
    }

    /**
     * Тик: увеличивает счетчик и уведомляет слушателей
     */
    protected void tick() {
        // Incremented before notifying, so the first tick reports one interval (100 ms for
        // interval 100), never 0.
        tickCount++;
        for (final TimeListener listener : listeners) {
            // Position is derived from the tick count, not wall time, so late ticks do not shift
            // it.
            listener.onTimeUpdate(tickCount * interval);
        }
    }

    /**
     * Запуск тикания
     */
    public abstract void start();

    /**
     * Остановка тикания
     */
    public abstract void stop();

    /**
     * Only clears the counter and listeners; stopping ticks is left to subclasses.
     */
    public void release() {
        resetCounter();
        listeners.clear();
    }

}
