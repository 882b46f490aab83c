/*
 * Keeps timestamped entries in arrival order, bounded by a timestamp span and a count; exceeding
 * either removes the oldest entries down to trimPercent of that limit, then drops forward to the
 * first pinned entry. Readers use poll, or takeUntil, which also discards entries older than the
 * given timestamp minus 1000. Every method that touches the deque is synchronized or called only
 * from one that is.
 */
package ru.ok.media.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Класс для хранения данных с указанием времени
 */
public class TimedBuffer<Entry extends TimedBuffer.TimedEntry> {

    public static class TimedEntry {
        private final int timestamp;
        private final boolean pinned;

        public TimedEntry(int timestamp, boolean pinned) {
            this.timestamp = timestamp;
            this.pinned = pinned;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public boolean isPinned() {
            return pinned;
        }
    }

    private Deque<Entry> entries = new ArrayDeque<>();
    private final int maxCount;
    private final int maxSpan;
    private final int trimPercent;
    private boolean trimming;

    public TimedBuffer(int maxCount, int maxSpan, int percent) {
        this.maxCount = maxCount;
        this.maxSpan = maxSpan;
        this.trimPercent = percent;
    }

    // Drops entries up to the first pinned one; if none is left, keeps rejecting unpinned entries
    private void trimExpired() {
        trimming = true;
        while (true) {
            Entry entry = entries.peek();
            if (entry == null) {
                return;
            }
            if (entry.isPinned()) {
                break;
            }
            entries.poll();
        }
        trimming = false;
    }

    public synchronized void add(Entry entry) {
        if (trimming && !entry.isPinned()) return;
        trimming = false;
        entries.add(entry);
        boolean needTrimming = false;
        // Each do-while removes at least one entry; with maxSpan 1000 and trimPercent 80, a span
        // of 1050 removes from the head until the span is at most 800.
        if (getSpan() > maxSpan) {
            needTrimming = true;
            do {
                entries.poll();
            } while (getSpan() > maxSpan * trimPercent / 100);
        }
        // Likewise for count: with maxCount 100 and trimPercent 80, the 101st entry removes 21
        // entries, leaving 80.
        if (entries.size() > maxCount) {
            needTrimming = true;
            do {
                entries.poll();
            } while (entries.size() > maxCount * trimPercent / 100);
        }
        if (needTrimming) {
            trimExpired();
        }
    }

    public int getMaxSpan() {
        return maxSpan;
    }

    /**
     * Берём первый элемент последовательности
     */
    public synchronized Entry poll() {
        return entries.poll();
    }

    /**
     * Выбираем первый элемент, у которого не вышло время отображения.
     * Не работает с элементами, которые слишком старые
     *
     * @return null если подходящего элемента нет
     */
    public synchronized Entry takeUntil(int videoTimestamp) {
        while (true) {
            Entry entry = entries.peek();
            if (entry == null) {
                return null;
            }

            if (entry.getTimestamp() >= videoTimestamp - 1000)
                break;

            entries.poll(); // too old
            // After each too-old drop, unpinned entries are discarded up to the next pinned one,
            // so the loop resumes at a pinned head or an empty queue.
            trimExpired();
        }

        Entry entry = entries.peek();
        // With videoTimestamp 5000, a head at 4200 is returned, while one at 5200 stays queued and
        // null is returned.
        if (entry.getTimestamp() <= videoTimestamp) {
            return entries.poll();
        }
        return null;
    }

    /**
     * Считаем сколько времени уже лежит в буффере
     */
    public synchronized int getSpan() {
        Entry high = entries.peekLast();
        Entry low = entries.peekFirst();
        if (high != null && low != null) {
            return high.getTimestamp() - low.getTimestamp();
        }
        return 0;
    }
}
