package ok.android.counters;

public interface CountSource {
    int fetch();
}
