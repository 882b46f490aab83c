package com.google.android.exoplayer2.source.dash;

import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer2.source.dash.manifest.BaseUrl;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Keeps track of Base URLs which should not be used by a player for a certain amount of time.
 *
 * <p>Exclusions are tracked per service location and per priority.
 */
public final class BaseUrlExclusionList {

  /**
   * Maps a service location to the elapsed-realtime millisecond at which its exclusion ends.
   */
  private final Map<String, Long> excludedServiceLocations;
  /**
   * Maps a priority value to the elapsed-realtime millisecond at which its exclusion ends.
   */
  private final Map<Integer, Long> excludedPriorities;
  private final Random random;
  /**
   * Keyed by the ordered (service location, weight) pairs of the top-priority group, so the same
   * group gets the same choice on each call until reset.
   */
  private final Map<List<Pair<String, Integer>>, BaseUrl> selectionCache = new HashMap<>();

  public BaseUrlExclusionList() {
    this(new Random());
  }

  /* package */ BaseUrlExclusionList(Random random) {
    this.random = random;
    excludedServiceLocations = new HashMap<>();
    excludedPriorities = new HashMap<>();
  }

  /**
   * Excludes a Base URL for a given time duration.
   *
   * @param baseUrl Base URL to exclude.
   * @param exclusionDurationMs Duration of the exclusion in milliseconds.
   */
  public void exclude(BaseUrl baseUrl, long exclusionDurationMs) {
    long nowMs = SystemClock.elapsedRealtime();
    long excludeUntilMs = nowMs + exclusionDurationMs;
    // Excluding one URL also excludes every other URL that shares its service location or its
    // priority.
    excludeUntil(baseUrl.serviceLocation, excludeUntilMs, excludedServiceLocations);
    excludeUntil(baseUrl.priority, excludeUntilMs, excludedPriorities);
  }

  /**
   * Selects a Base URL from a list for playback.
   *
   * <p>Base URLs are sorted by priority and service location. Among the Base URLs sharing the
   * first priority, one is chosen by a weighted selection based on their weight values, and the
   * choice is cached for that group. Excluded elements are discarded before selection.
   *
   * @param baseUrls List of Base URLs to select from.
   * @return Base URL selected for playback. {@code null} if the list is empty or all Base URLs are
   *     excluded.
   */
  public BaseUrl selectBaseUrl(List<BaseUrl> baseUrls) {
    List<BaseUrl> filteredBaseUrls = filterExcluded(baseUrls);
    // With zero or one candidate there is nothing to sort or weigh; an empty list yields null.
    if (filteredBaseUrls.size() < 2) {
      return Iterables.getFirst(filteredBaseUrls, null);
    }
    // Lowest priority value first, so the group at index 0 is the preferred one.
    Collections.sort(filteredBaseUrls, BaseUrlExclusionList::compareRepresentations);

    List<Pair<String, Integer>> selectionCacheKey = new ArrayList<>();
    int firstPriority = filteredBaseUrls.get(0).priority;
    for (int i = 0; i < filteredBaseUrls.size(); i++) {
      BaseUrl baseUrl = filteredBaseUrls.get(i);
      if (firstPriority == baseUrl.priority) {
        selectionCacheKey.add(new Pair<>(baseUrl.serviceLocation, baseUrl.weight));
      } else {
        break;
      }
    }
    // A lone URL at the top priority needs no weighting and is not cached.
    if (selectionCacheKey.size() == 1) {
      return filteredBaseUrls.get(0);
    }

    BaseUrl cachedBaseUrl = selectionCache.get(selectionCacheKey);
    if (cachedBaseUrl != null) {
      return cachedBaseUrl;
    }
    // Sorting puts the top-priority group first, so this sublist is exactly the URLs described by
    // the cache key.
    BaseUrl weightedBaseUrl = selectWeighted(filteredBaseUrls.subList(0, selectionCacheKey.size()));
    selectionCache.put(selectionCacheKey, weightedBaseUrl);
    return weightedBaseUrl;
  }

  /**
   * Returns the number of distinct priorities among the Base URLs that are not excluded.
   *
   * @param baseUrls List of Base URLs.
   * @return Number of distinct priorities.
   */
  public int countAvailablePriorities(List<BaseUrl> baseUrls) {
    Set<Integer> priorities = new HashSet<>();
    List<BaseUrl> filteredBaseUrls = filterExcluded(baseUrls);
    for (int i = 0; i < filteredBaseUrls.size(); i++) {
      priorities.add(filteredBaseUrls.get(i).priority);
    }
    return priorities.size();
  }

  /**
   * Returns the number of distinct priorities in a list.
   *
   * @param baseUrls List of Base URLs.
   * @return Number of distinct priorities.
   */
  public static int countPriorities(List<BaseUrl> baseUrls) {
    Set<Integer> priorities = new HashSet<>();
    for (int i = 0; i < baseUrls.size(); i++) {
      priorities.add(baseUrls.get(i).priority);
    }
    return priorities.size();
  }

  /** Clears all exclusions and cached selections. */
  public void reset() {
    excludedServiceLocations.clear();
    excludedPriorities.clear();
    selectionCache.clear();
  }

  private List<BaseUrl> filterExcluded(List<BaseUrl> unfilteredBaseUrls) {
    long nowMs = SystemClock.elapsedRealtime();
    removeExpired(nowMs, excludedServiceLocations);
    removeExpired(nowMs, excludedPriorities);
    List<BaseUrl> baseUrls = new ArrayList<>();
    for (int i = 0; i < unfilteredBaseUrls.size(); i++) {
      BaseUrl baseUrl = unfilteredBaseUrls.get(i);
      if (!excludedServiceLocations.containsKey(baseUrl.serviceLocation)
          && !excludedPriorities.containsKey(baseUrl.priority)) {
        baseUrls.add(baseUrl);
      }
    }
    return baseUrls;
  }

  private BaseUrl selectWeighted(List<BaseUrl> baseUrls) {
    int totalWeight = 0;
    for (int i=0; i<baseUrls.size(); i++) {
      totalWeight += baseUrls.get(i).weight;
    }
    // nextInt throws unless totalWeight is positive. Weights 1 and 3 give 4; value 0 picks the
    // first URL, and 1 to 3 pick the second.
    int value = random.nextInt(totalWeight);
    int sum = 0;
    for (int i=0; i<baseUrls.size(); i++) {
      BaseUrl baseUrl = baseUrls.get(i);
      sum +=  baseUrl.weight;
      if (value < sum) {
        return baseUrl;
      }
    }
    return Iterables.getLast(baseUrls);
  }

  /**
   * Keeps the later end time, so a shorter new exclusion never shortens one already running. Ends
   * 5000 and 3000 keep 5000.
   */
  private static <T> void excludeUntil(T key, long excludeUntil, Map<T, Long> map) {
    map.put(
        key, map.containsKey(key) ? Math.max(excludeUntil, Util.castNonNull(map.get(key))) : excludeUntil);
  }

  private static <T> void removeExpired(long now, Map<T, Long> excluded) {
    // Keys are collected first and removed afterwards, because removing from a HashMap while
    // iterating its entry set throws ConcurrentModificationException.
    List<T> toRemove = new ArrayList<>();
    for (Map.Entry<T, Long> entry : excluded.entrySet()) {
      // An end time equal to now already counts as expired.
      if (entry.getValue() <= now) {
        toRemove.add(entry.getKey());
      }
    }
    for (int i = 0; i < toRemove.size(); i++) {
      excluded.remove(toRemove.get(i));
    }
  }

  /**
   * Sorts by ascending priority, then by service location.
   */
  private static int compareRepresentations(BaseUrl representation1, BaseUrl representation2) {
    int priorityComparison =
        Integer.compare(representation1.priority, representation2.priority);
    if (priorityComparison == 0) {
      return representation1.serviceLocation.compareTo(representation2.serviceLocation);
    }
    return priorityComparison;
  }
}
