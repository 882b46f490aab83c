package ru.ok.timing;

import java.util.concurrent.TimeUnit;

public enum TimeBucket{
    FROM_0_TO_1_MS(0L, TimeUnit.MILLISECONDS, 1L, TimeUnit.MILLISECONDS),      // 0 - 1 ms bucket
    FROM_1_MS_TO_2_MS(1L, TimeUnit.MILLISECONDS, 2L, TimeUnit.MILLISECONDS),   // 1 ms - 2 ms bucket
    FROM_2_MS_TO_4_MS(2L, TimeUnit.MILLISECONDS, 4L, TimeUnit.MILLISECONDS),   // 2 ms - 4 ms bucket
    FROM_4_MS_TO_8_MS(4L, TimeUnit.MILLISECONDS, 8L, TimeUnit.MILLISECONDS),   // 4 ms - 8 ms bucket
    FROM_8_MS_TO_16_MS(8L, TimeUnit.MILLISECONDS, 16L, TimeUnit.MILLISECONDS),  // 8 ms - 16 ms bucket
    FROM_16_MS_TO_32_MS(16L, TimeUnit.MILLISECONDS, 32L, TimeUnit.MILLISECONDS), // 16 ms - 32 ms bucket
    FROM_32_MS_TO_64_MS(32L, TimeUnit.MILLISECONDS, 64L, TimeUnit.MILLISECONDS), // 32 ms - 64 ms bucket
    FROM_64_MS_TO_128_MS(64L, TimeUnit.MILLISECONDS, 128L, TimeUnit.MILLISECONDS),// 64 ms - 0.128 s bucket
    FROM_128_MS_TO_250_MS(128L, TimeUnit.MILLISECONDS, 250L, TimeUnit.MILLISECONDS),// 128 ms - 0.25 s bucket
    FROM_250_MS_TO_500_MS(250L, TimeUnit.MILLISECONDS, 500L, TimeUnit.MILLISECONDS), // 250 - 0.5 s bucket
    FROM_500_MS_TO_1_S(500L, TimeUnit.MILLISECONDS, 1L, TimeUnit.SECONDS),   // 0.5 s - 1.0 s bucket
    FROM_1_S_TO_2_S(1L, TimeUnit.SECONDS, 2L, TimeUnit.SECONDS),   // 1.0 s - 2.0 s bucket
    FROM_2_S_TO_3_S(2L, TimeUnit.SECONDS, 3L, TimeUnit.SECONDS),   // 2.0 s - 3.0 s bucket
    FROM_3_S_TO_4_S(3L, TimeUnit.SECONDS, 4L, TimeUnit.SECONDS),   // 3.0 s - 4.0 s bucket
    FROM_4_S_TO_5_S(4L, TimeUnit.SECONDS, 5L, TimeUnit.SECONDS),   // 4.0 s - 5.0 s bucket
    FROM_5_S_TO_8_S(5L, TimeUnit.SECONDS, 8L, TimeUnit.SECONDS),   // 5.0 s - 8.0 s bucket
    FROM_8_S_TO_12_S(8L, TimeUnit.SECONDS, 12L, TimeUnit.SECONDS),   // 8.0 s - 12.0 s bucket
    FROM_12_S_TO_16_S(12L, TimeUnit.SECONDS, 16L, TimeUnit.SECONDS),   // 12.0 s - 16.0 s bucket
    FROM_16_S_TO_20_S(16L, TimeUnit.SECONDS, 20L, TimeUnit.SECONDS),   // 16.0 s - 20.0 s bucket
    FROM_20_S_TO_30_S(20L, TimeUnit.SECONDS, 30L, TimeUnit.SECONDS),   // 20.0 s - 30.0 s bucket
    FROM_30_S_TO_40_S(30L, TimeUnit.SECONDS, 40L, TimeUnit.SECONDS),   // 30.0 s - 40.0 s bucket
    FROM_40_S_TO_50_S(40L, TimeUnit.SECONDS, 50L, TimeUnit.SECONDS),   // 40.0 s - 50.0 s bucket
    FROM_50_S_TO_1_MIN(50L, TimeUnit.SECONDS, 1L, TimeUnit.MINUTES),   // 50.0 s - 1 min bucket
    FROM_1_MIN_TO_2_MIN(1L, TimeUnit.MINUTES, 2L, TimeUnit.MINUTES),   // 1 min - 2 min bucket
    FROM_2_MIN_TO_4_MIN(2L, TimeUnit.MINUTES, 4L, TimeUnit.MINUTES),   // 2 min - 4 min bucket
    FROM_4_MIN_TO_8_MIN(4L, TimeUnit.MINUTES, 8L, TimeUnit.MINUTES),   // 4 min - 8 min bucket
    FROM_8_MIN_TO_16_MIN(8L, TimeUnit.MINUTES, 16L, TimeUnit.MINUTES),   // 8 min - 16 min bucket
    FROM_16_MIN_TO_20_MIN(16L, TimeUnit.MINUTES, 20L, TimeUnit.MINUTES),   // 16 min - 20 min bucket
    FROM_20_MIN_TO_30_MIN(20L, TimeUnit.MINUTES, 30L, TimeUnit.MINUTES),   // 20 min - 30 min bucket
    FROM_30_MIN_TO_40_MIN(30L, TimeUnit.MINUTES, 40L, TimeUnit.MINUTES),   // 30 min - 40 min bucket
    FROM_40_MIN_TO_50_MIN(40L, TimeUnit.MINUTES, 50L, TimeUnit.MINUTES),   // 40 min - 50 min bucket
    FROM_50_MIN_TO_1_H(50L, TimeUnit.MINUTES, 1L, TimeUnit.HOURS),   // 50 min - 1 hour bucket
    FROM_1_H_TO_2_H(1L, TimeUnit.HOURS, 2L, TimeUnit.HOURS),   // 1 h - 2 h bucket
    FROM_2_H_TO_3_H(2L, TimeUnit.HOURS, 3L, TimeUnit.HOURS),   // 2 h - 3 h bucket
    FROM_3_H_TO_4_H(3L, TimeUnit.HOURS, 4L, TimeUnit.HOURS),   // 3 h - 4 h bucket
    FROM_4_H_TO_5_H(4L, TimeUnit.HOURS, 5L, TimeUnit.HOURS),   // 4 h - 5 h bucket
    FROM_5_H_TO_6_H(5L, TimeUnit.HOURS, 6L, TimeUnit.HOURS),   // 5 h - 6 h bucket
    FROM_6_H_TO_8_H(6L, TimeUnit.HOURS, 8L, TimeUnit.HOURS),   // 6 h - 8 h bucket
    FROM_8_H_TO_12_H(8L, TimeUnit.HOURS, 12L, TimeUnit.HOURS),   // 8 h - 12 h bucket
    FROM_12_H_TO_18_H(12L, TimeUnit.HOURS, 18L, TimeUnit.HOURS),   // 12 h - 18 h bucket
    FROM_18_H_TO_1_D(18L, TimeUnit.HOURS, 1L, TimeUnit.DAYS),   // 18 h - 1 d bucket
    FROM_1_D_TO_2_D(1L, TimeUnit.DAYS, 2L, TimeUnit.DAYS),   // 1 d - 2 d bucket
    FROM_2_D_TO_3_D(2L, TimeUnit.DAYS, 3L, TimeUnit.DAYS),   // 2 d - 3 d bucket
    FROM_3_D_TO_4_D(3L, TimeUnit.DAYS, 4L, TimeUnit.DAYS),   // 3 d - 4 d bucket
    FROM_4_D_TO_5_D(4L, TimeUnit.DAYS, 5L, TimeUnit.DAYS),   // 4 d - 5 d bucket
    FROM_5_D_TO_6_D(5L, TimeUnit.DAYS, 6L, TimeUnit.DAYS),   // 5 d - 6 d bucket
    FROM_6_D_TO_7_D(6L, TimeUnit.DAYS, 7L, TimeUnit.DAYS),   // 6 d - 7 d bucket
    FROM_7_D_TO_14_D(7L, TimeUnit.DAYS, 14L, TimeUnit.DAYS),   // 7 d - 14 d bucket
    FROM_14_D_TO_21_D(14L, TimeUnit.DAYS, 21L, TimeUnit.DAYS),   // 14 d - 21 d bucket
    FROM_21_D_TO_28_D(21L, TimeUnit.DAYS, 28L, TimeUnit.DAYS),   // 21 d - 28 d bucket
    FROM_28_D_TO_INF(28L, TimeUnit.DAYS, Long.MAX_VALUE, TimeUnit.DAYS),    // 28 d - inf bucket
    ;

    /**
     * Cached once because values() returns a new array copy on every call; the search indexes it
     * by position.
     */
    private static final TimeBucket[] values = values();
    private final String string;
    private final long timeFrom;
    private final TimeUnit unitFrom;
    private final long timeTo;
    private final TimeUnit unitTo;

    /**
     * Each range includes timeFrom and excludes timeTo, and each bucket's upper bound equals the
     * next one's lower bound, so the ascending constant order is what findBucket depends on.
     */
    TimeBucket(long timeFrom, TimeUnit unitFrom, long timeTo, TimeUnit unitTo){
        this.string = formatRange(timeFrom, unitFrom, timeTo, unitTo);
        this.timeFrom = timeFrom;
        this.unitFrom = unitFrom;
        this.timeTo = timeTo;
        this.unitTo = unitTo;
    }

    public long getFromMillis(){
        return unitFrom.toMillis(timeFrom);
    }

    public long getToMillis(){
        return unitTo.toMillis(timeTo);
    }

    @Override
    public String toString(){
        return this.string;
    }

    /**
     * Long.MAX_VALUE counts as infinite in any unit. Other values pass through toMillis, which
     * saturates on overflow, so 30000 days lands in the last bucket too.
     */
    public static TimeBucket forDuration(long duration, TimeUnit unit){
        if(duration == Long.MAX_VALUE){
            return FROM_28_D_TO_INF;
        } else{
            return forMillis(unit.toMillis(duration));
        }
    }

    public static TimeBucket forMillis(long millis){
        // Negative durations are rejected rather than mapped to the first bucket.
        if(millis < 0) throw new IllegalArgumentException("time < 0");
        if(millis == Long.MAX_VALUE){
            return FROM_28_D_TO_INF;
        } else{
            return findBucket(millis, 0, values.length);
        }
    }

    // Recursive search that probes a quarter into the range instead of the middle.
    private static TimeBucket findBucket(long millis, int from, int to){
        // Worked example for 300 ms over 51 buckets: probes index 12 (2-3s), then 3 (4-8ms), 6
        // (32-64ms), 8 (128-250ms), and returns index 9 (250-500ms).
        final int mid = from + (to - from)/4;
        TimeBucket bucket = values[mid];
        if(millis < bucket.getFromMillis()) return findBucket(millis, from, mid);
        // The last bucket's upper bound saturates to Long.MAX_VALUE, and forMillis has already
        // returned for that value, so every millis that reaches here is below it.
        if(millis >= bucket.getToMillis() && to != values.length - 1) return findBucket(millis, mid + 1, to);
        return bucket;
    }

    private static String formatRange(long timeFrom, TimeUnit unitFrom, long timeTo, TimeUnit unitTo) {
        final String stringFrom = formatBound(timeFrom, unitFrom);
        final String suffixFrom = unitSuffix(timeFrom, unitFrom);

        final String stringTo = formatBound(timeTo, unitTo);
        final String suffixTo = unitSuffix(timeTo,  unitTo);

        // Initial capacity is only a size hint; longer strings still grow the builder.
        final StringBuilder builder = new StringBuilder(13);
        builder.append(stringFrom);

        // The lower bound's unit is dropped when both bounds share it: "1-2ms", but "500ms-1s",
        // "0-1ms" and "28d-inf".
        if(!suffixFrom.equals(suffixTo)) {
            builder.append(suffixFrom);
        }

        builder.append('-').append(stringTo).append(suffixTo);

        return builder.toString();
    }

    private static String formatBound(long time, TimeUnit unit) {
        return (time == Long.MAX_VALUE) ? "inf" : Long.toString(time);
    }

    private static String unitSuffix(long time, TimeUnit unit){
        // Zero and infinity are written without a unit, which is why the first and last buckets
        // show one suffix.
        if(time == 0 || time == Long.MAX_VALUE) return "";
        switch (unit){
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "mus";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            case DAYS:
                return "d";
            default:
                // Throws for any unit value not matched by the cases above.
                throw new AssertionError("unknown unit " + unit);
        }
    }

}
