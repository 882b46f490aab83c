package ok.android.counters;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ok.android.utils.NetworkUtils;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.executor.NetworkExecutor;

public final class CounterManager {
    private static CounterManager instance;

    private final int fastPeriod = PMS.getInt("counter.period.fast", 6000);
    private final int period = PMS.getInt("counter.period", 12000);

    private final List<CounterListener> listeners = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            scheduleFetch();
            if (listeners.size() > 0) {
                handler.sendEmptyMessageDelayed(0, getPeriod());
            }
        }
    };

    private final Map<CounterType, Counter> counters = new HashMap<CounterType, Counter>();

    private CounterManager() {
        if (PMS.getBoolean("top.showNewCount", false)){
            counters.put(CounterType.LiveStreams, new Counter(CounterType.LiveStreams));
        }
        counters.put(CounterType.Feedback, new Counter(CounterType.Feedback));
        if (PMS.getBoolean("subscriptions.showNewCount", true)) {
            counters.put(CounterType.Subscriptions, new Counter(CounterType.Subscriptions));
        }
        counters.put(CounterType.Feed, new Counter(CounterType.Feed));
    }

    public static CounterManager getInstance() {
        CounterManager localInstance = instance;
        if (localInstance == null) {
            synchronized (CounterManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CounterManager();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private void scheduleFetch() {
        NetworkExecutor.execute(this::fetchAll);
    }

    private void fetchAll() {
        for (Map.Entry<CounterType, Counter> entry : counters.entrySet()) {

            CountSource source = null;
            switch (entry.getKey()) {
                case Feedback:
                    source = new FeedbackCountSource();
                    break;
                case Subscriptions:
                    source = new SubscriptionCountSource();
                    break;
                case LiveStreams:
                    source = new OnlineCountSource();
                    break;
                case Feed:
                    source = new ContentCountSource();
                    break;
            }

            int number = source.fetch();
            if (number >= 0) {
                CounterManager.getInstance().postCount(entry.getKey(), number);
            }
        }
    }

    public void requestRefresh() {
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    private long getPeriod() {
        return NetworkUtils.isNetworkConnected(MainApplication.getAppContext()) ? fastPeriod : period;
    }

    public Counter getCounter(CounterType type) {
        return counters.get(type);
    }

    public void addListener(CounterListener listener, boolean notify) {
        listeners.add(listener);
        if (notify) {
            notifyListener(CounterType.LiveStreams, listener);
            notifyListener(CounterType.Subscriptions, listener);
            notifyListener(CounterType.Feedback, listener);
            notifyListener(CounterType.Feed, listener);
        }
        if (listeners.size() == 1) {
            handler.sendEmptyMessageDelayed(0, getPeriod());
        }
    }

    private void notifyListener(CounterType type, CounterListener listener) {
        if (listener != null) {
            Counter counter = findCounter(type);
            if (counter != null) {
                listener.onCounterChanged(type, counter.value, counter.previous, counter.timestamp);
            }
        }
    }

    public void removeListener(CounterListener listener) {
        listeners.remove(listener);

        if (listeners.size() == 0) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setCount(CounterType type, int count) {
        handler.removeMessages(0);
        storeCount(type, count);
        if (listeners.size() > 0) {
            handler.sendEmptyMessageDelayed(0, getPeriod());
        }
    }

    private void postCount(CounterType type, int count) {
        ThreadUtil.runOnUiThread(() -> applyCount(count, type));
    }

    private void applyCount(int count, CounterType type) {
        if (count >= 0) {
            storeCount(type, count);
        }
    }

    private void storeCount(CounterType counterType, int count) {
        ThreadUtil.checkMainThread();

        Counter counter = findCounter(counterType);
        if (counter != null && counter.update(count, System.currentTimeMillis())) {
            onCounterChanged(counterType,
                    counter.value,
                    counter.previous,
                    counter.timestamp);
        }
    }

    public int listenerCount() {
        return listeners.size();
    }

    private Counter findCounter(CounterType type) {
        return counters.get(type);
    }

    private void onCounterChanged(CounterType counterType,
                                  int value,
                                  int previous,
                                  long timestamp) {

        for (CounterListener listener : listeners) {
            listener.onCounterChanged(counterType,
                    value,
                    previous,
                    timestamp);
        }
    }

    public interface CounterListener {
        void onCounterChanged(CounterType counterType,
                              int value,
                              int previous,
                              long timestamp);
    }
}
