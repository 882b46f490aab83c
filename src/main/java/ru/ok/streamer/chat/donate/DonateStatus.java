/*
 * Holds donation state: an optional donation target and named leaderboards of donors, keyed by a
 * type string. fromJson builds it from server JSON, merging leaderboards that share a type and
 * sorting each one by amount, highest first. The object can be written to a Parcel and rebuilt
 * from it, and the Parcel constructor has to read values in the order writeToParcel emits them.
 * DonateUser is the donor record shared with Donate, and TopEntry pairs a donor with an amount.
 */
package ru.ok.streamer.chat.donate;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.text.TextDirection;

public final class DonateStatus extends Message2 implements Parcelable {

    /**
     * Plain holder for a goal, an optional current value, a description and a consistent flag,
     * created only by fromJson and the Parcel constructor.
     */
    public static final class DonationTarget {
        public final long goalValue;
        public final Long currentValue;
        public final String description;
        public final boolean consistent;

        private DonationTarget(long goalValue, Long currentValue, String description, boolean consistent) {
            this.goalValue = goalValue;
            this.currentValue = currentValue;
            this.description = description;
            this.consistent = consistent;
        }
    }


    /**
     * Orders entries by amount alone, ascending, and fromJson applies Collections.reverseOrder to
     * put the largest donor first. With the raw Comparable, compareTo casts its argument, so
     * comparing with a non-TopEntry throws ClassCastException.
     */
    public static final class TopEntry implements Comparable {
        public final DonateUser user;
        public final int amount;

        private TopEntry(JSONObject jTopEntry) {
            this.amount = jTopEntry.optInt("amount");
            JSONObject jUserData = jTopEntry.optJSONObject("userData");
            this.user = jUserData != null ? new DonateUser(jUserData) : null;
        }

        private TopEntry(DonateUser user, int amount) {
            this.amount = amount;
            this.user = user;
        }

        @Override
        public int compareTo(Object o) {
            return compareAmount((TopEntry)o);
        }

        public int compareAmount(TopEntry topEntry) {
            // Uses comparisons rather than amount minus the other amount, which could overflow for
            // amounts near the int limits; 50 against 200 gives -1.
            return amount < topEntry.amount ? -1 : amount > topEntry.amount ? 1 : 0;
        }
    }

    /**
     * Donor details. Names read from JSON pass through TextDirection.wrapRtl, and those wrapped
     * strings are what goes into a Parcel, so the Parcel constructor does not wrap them again.
     */
    public static final class DonateUser implements Parcelable {
        public final String profileUrl;
        public final String avatarUrl;
        public final String firstName;
        public final String lastName;
        public final int gender;

        /**
         * Lazily filled caches. They are not written to the Parcel, so a rebuilt user recomputes
         * them on first use.
         */
        private String fullName;
        private String userId;

        DonateUser(JSONObject from) {
            profileUrl = from.optString("profileUrl");
            avatarUrl = from.optString("avatarUrl");
            firstName = TextDirection.wrapRtl(from.optString("firstName"));
            lastName = TextDirection.wrapRtl(from.optString("lastName"));
            gender = from.optInt("gender");
        }

        DonateUser(Parcel source) {
            profileUrl = source.readString();
            avatarUrl = source.readString();
            firstName = source.readString();
            lastName = source.readString();
            gender = source.readInt();
        }

        public String getFullName() {
            if (fullName == null) {
                fullName = UserInfo.joinNames(firstName, lastName);
            }
            return fullName;
        }

        public String getUserId() {
            if (userId == null) {
                // The id is the text after the last '/' of profileUrl: "profile/12345" gives
                // "12345". No slash, a trailing slash or a non-numeric tail gives "", and that
                // empty string is cached too, so the parse runs once.
                int slash = profileUrl != null ? profileUrl.lastIndexOf('/') : -1;
                Long uid = null;
                if (slash != -1 && slash < profileUrl.length() - 1) {
                    try {
                        // Long.decode also reads hex and leading-zero octal, so the stored id is
                        // the decimal form of what it decodes: "0x10" becomes "16".
                        uid = Long.decode(profileUrl.substring(slash + 1));
                    } catch (Exception ignore) {
                    }
                }
                userId = uid != null ? uid.toString() : "";
            }
            return userId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(profileUrl);
            dest.writeString(avatarUrl);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeInt(gender);
        }

        public static final Creator<DonateUser> CREATOR = new Creator<DonateUser>() {
            public DonateUser parseParcel(Parcel source) {
                return new DonateUser(source);
            }

            public DonateUser[] createArray(int size) {
                return new DonateUser[size];
            }

            @Override
            public DonateUser createFromParcel(Parcel source) {
                return parseParcel(source);
            }

            @Override
            public DonateUser[] newArray(int size) {
                return createArray(size);
            }
        };
    }

    public final DonationTarget target;

    public final Map<String, List<TopEntry>> tops = new HashMap<>();

    private DonateStatus(int seq, DonationTarget target, Map<String, List<TopEntry>> tops) {
        super("DONATE_STATUS", seq);
        this.target = target;
        // Copies the entries into this object's own map; the lists themselves are shared, not
        // copied.
        this.tops.putAll(tops);
    }

    private DonateStatus(Parcel source) {
        super("DONATE_STATUS", source.readInt());

        // A flag of 1 means the four target fields follow; writeToParcel writes 0 and nothing else
        // when there is no target.
        int hasTarget = source.readInt();
        if (hasTarget == 1) {
            long goalValue = source.readLong();
            Long currentValue = null;
            String currValueStr = source.readString();
            if (currValueStr != null) {
                // currentValue travels as a decimal string or null, so a null value survives the
                // round trip.
                currentValue = Long.valueOf(currValueStr);
            }
            String description = source.readString();
            boolean consistent = source.readInt() == 1;

            target = new DonationTarget(goalValue, currentValue, description, consistent);
        } else {
            target = null;
        }

        // Layout for each map entry: the key, the list size, then a user and an amount for each
        // item; each list keeps the order it was written in.
        ClassLoader classLoader = DonateUser.class.getClassLoader();
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            String type = source.readString();
            int count = source.readInt();
            List<TopEntry> entries = new ArrayList<>(count);
            for (int j = 0; j < count; j++) {
                DonateUser user = source.readParcelable(classLoader);
                int amount = source.readInt();
                entries.add(new TopEntry(user, amount));
            }
            tops.put(type, entries);
        }
    }

    public static DonateStatus fromJson(JSONObject src) {
        int seq = src.optInt("seq");

        DonationTarget target = null;

        JSONObject donationTarget = src.optJSONObject("donationTarget");
        if (donationTarget != null) {
            // optString with a null fallback returns null only when the key is absent, and then no
            // target is created even if the other fields exist. A goalValue that is not a decimal
            // number makes Long.valueOf throw out of fromJson, and a bad currValue does the same
            // through Long.decode.
            String goalValue = donationTarget.optString("goalValue", null);
            if (goalValue != null) {
                long lgoalValue = Long.valueOf(goalValue);
                Long currentValue = null;
                String currValueStr = donationTarget.optString("currValue", null);
                if (currValueStr != null) {
                    currentValue = Long.decode(currValueStr);
                }
                String description = donationTarget.optString("description");
                boolean consistent = donationTarget.optBoolean("consistent");

                target = new DonationTarget(lgoalValue, currentValue, description, consistent);
            }
        }

        Map<String, List<TopEntry>> tops = new HashMap<>();

        JSONArray jTops = src.optJSONArray("tops");
        if (jTops != null) {
            for (int i = 0; i < jTops.length(); i++) {
                JSONObject topWrapper = jTops.optJSONObject(i);
                if (topWrapper != null) {
                    String type = topWrapper.optString("type");
                    // Wrappers that are not objects, or whose type is missing or empty, are
                    // skipped.
                    if (!TextUtils.isEmpty(type)) {
                        List<TopEntry> topEntries = null;
                        JSONArray jItems = topWrapper.optJSONArray("items");
                        // A wrapper with no items array adds nothing; an empty array still
                        // registers the type with an empty list.
                        if (jItems != null) {
                            topEntries = new ArrayList<>();

                            for (int j = 0; j < jItems.length(); j++) {
                                JSONObject item = jItems.optJSONObject(j);
                                if (item != null) {
                                    topEntries.add(new TopEntry(item));
                                }
                            }

                            // A repeated type appends to the list already in the map, and the
                            // merged list is sorted again: [200, 50] followed by [100] ends as
                            // [200, 100, 50].
                            List<TopEntry> list = tops.get(type);
                            if (list != null) {
                                list.addAll(topEntries);
                                topEntries = list;
                            } else {
                                tops.put(type, topEntries);
                            }

                            // Sorting after the put is enough because the map holds this same list
                            // object; the sort is stable, so equal amounts keep their input order.
                            Collections.sort(topEntries, Collections.reverseOrder());
                        }
                    }
                }
            }
        }

        return new DonateStatus(seq, target, tops);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeInt(target != null ? 1 : 0);
        if (target != null) {
            dest.writeLong(target.goalValue);
            dest.writeString(target.currentValue != null ? target.currentValue.toString() : null);
            dest.writeString(target.description);
            dest.writeInt(target.consistent ? 1 : 0);
        }

        // HashMap iteration order is arbitrary, which does no harm because the reader puts each
        // list back under its own key.
        dest.writeInt(tops.size());
        for (Map.Entry<String, List<TopEntry>> entry : tops.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue().size());
            for (TopEntry topEntry : entry.getValue()) {
                dest.writeParcelable(topEntry.user, flags);
                dest.writeInt(topEntry.amount);
            }
        }
    }

    public static final Parcelable.Creator<DonateStatus> CREATOR = new Parcelable.Creator<DonateStatus>() {
        public DonateStatus parseParcel(Parcel source) {
            return new DonateStatus(source);
        }

        public DonateStatus[] createArray(int size) {
            return new DonateStatus[size];
        }

        @Override
        public DonateStatus createFromParcel(Parcel source) {
            return parseParcel(source);
        }

        @Override
        public DonateStatus[] newArray(int size) {
            return createArray(size);
        }
    };
}
