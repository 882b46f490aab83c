/*
 * Holds a device's SIM cards as a list and, through getSimData, turns them into comma-separated
 * strings, one kind per SimDataType. Each string is built on first request from the cards'
 * non-empty values in list order. It is then cached in a volatile field under double-checked
 * locking on this object, so concurrent callers build it at most once. An empty list yields an
 * empty string and leaves the cache unset. SIM states also carry a permission marker:
 * markNoPermission stores a fixed value that hasPermission and hasDataFlag read back.
 */
package ru.pelraro.verify.core.sim;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.pelraro.verify.core.utils.DeviceUtils;

public class SimCardData extends ArrayList<SimCard>
{
    /**
     * Selects which joined string getSimData returns. The hashed kinds pass the IMSI or IMEI
     * through DeviceUtils.hash once or twice, and the other kinds join raw card values.
     */
    public enum SimDataType
    {
        HASHED_IMSI,
        HASHED_IMEI,
        SIM_STATES,
        SIM_OPERATORS,
        SIM_OPERATOR_NAMES,
        NETWORK_OPERATOR_NAMES,
        DOUBLE_HASHED_IMSI,
        DOUBLE_HASHED_IMEI,
        SIM_ISO_COUNTRY_CODES,
        COMMON_ISO_COUNTRY_CODE,
    }

    /**
     * Caches for getSimData, one per data kind. Null means the value is not built yet, while an
     * empty string is a finished result and is not rebuilt. They are volatile so that the unlocked
     * first check in getSimData sees a value fully written by another thread.
     */
    private volatile String hashedImsi;

    private volatile String hashedImei;

    private volatile String doubleHashedImsi;

    private volatile String doubleHashedImei;

    private volatile String isoCountryCodes;

    private volatile String commonIsoCountryCode;

    /**
     * Besides the joined card states, this may hold the no_permission marker set by
     * markNoPermission, which then takes the place of the computed value.
     */
    private volatile String simStates;
    private volatile String simOperators;
    private volatile String simOperatorNames;
    private volatile String networkOperatorNames;

    /**
     * Returns the cached string for the given kind and builds it under lock on first use. Example
     * for HASHED_IMEI with cards whose IMEIs are A, empty and B: the empty one is skipped, and the
     * result is hash(A),hash(B) with no stray comma.
     */
    public String getSimData(SimDataType type)
    {
        switch (type)
        {
            case HASHED_IMEI:
            {
                // Checked before the cache, so an empty list returns an empty string without
                // storing it, and a later call made after cards are added still builds the value.
                if (isEmpty())
                {
                    return "";
                }

                // The unlocked check avoids taking the monitor once the value is cached. The
                // second check inside the lock stops a thread that was waiting from building the
                // value again.
                if (hashedImei == null)
                {
                    synchronized (this)
                    {
                        if (hashedImei == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.imei))
                                {
                                    // A comma is added only when something has already been
                                    // written, so skipped cards leave no empty entries between
                                    // commas.
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(DeviceUtils.hash(simCard.imei));
                                }
                            }

                            // Once assigned, this string is returned as is, so cards added to the
                            // list afterwards do not appear in it.
                            hashedImei = builder.toString();
                        }
                    }
                }

                return hashedImei;
            }
            case HASHED_IMSI:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (hashedImsi == null)
                {
                    synchronized (this)
                    {
                        if (hashedImsi == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.imsi))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(DeviceUtils.hash(simCard.imsi));
                                }
                            }

                            hashedImsi = builder.toString();
                        }
                    }
                }

                return hashedImsi;
            }
            case SIM_STATES:
            {
                // Delegates so that hasPermission shares the same cache and the no_permission
                // marker.
                return getSimStates();
            }
            case SIM_OPERATORS:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (simOperators == null)
                {
                    synchronized (this)
                    {
                        if (simOperators == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.simOperator))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(simCard.simOperator);
                                }
                            }

                            simOperators = builder.toString();
                        }
                    }
                }

                return simOperators;
            }
            case SIM_OPERATOR_NAMES:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (simOperatorNames == null)
                {
                    synchronized (this)
                    {
                        if (simOperatorNames == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.simOperatorName))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(simCard.simOperatorName);
                                }
                            }

                            simOperatorNames = builder.toString();
                        }
                    }
                }

                return simOperatorNames;
            }
            case NETWORK_OPERATOR_NAMES:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (networkOperatorNames == null)
                {
                    synchronized (this)
                    {
                        if (networkOperatorNames == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.networkOperatorName))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(simCard.networkOperatorName);
                                }
                            }

                            networkOperatorNames = builder.toString();
                        }
                    }
                }

                return networkOperatorNames;
            }
            case DOUBLE_HASHED_IMSI:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (doubleHashedImsi == null)
                {
                    synchronized (this)
                    {
                        if (doubleHashedImsi == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.imsi))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    // The hash is applied to the single hash of the IMSI, so each
                                    // entry is hash(hash(imsi)).
                                    builder.append(DeviceUtils.hash(DeviceUtils.hash(simCard.imsi)));
                                }
                            }

                            doubleHashedImsi = builder.toString();
                        }
                    }
                }

                return doubleHashedImsi;
            }
            case DOUBLE_HASHED_IMEI:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (doubleHashedImei == null)
                {
                    synchronized (this)
                    {
                        if (doubleHashedImei == null)
                        {
                            StringBuilder builder = new StringBuilder();
                            for (SimCard simCard : this)
                            {
                                if (!TextUtils.isEmpty(simCard.imei))
                                {
                                    if (!TextUtils.isEmpty(builder))
                                    {
                                        builder.append(",");
                                    }
                                    builder.append(DeviceUtils.hash(DeviceUtils.hash(simCard.imei)));
                                }
                            }

                            doubleHashedImei = builder.toString();
                        }
                    }
                }

                return doubleHashedImei;
            }
            case SIM_ISO_COUNTRY_CODES:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (isoCountryCodes == null)
                {
                    synchronized (this)
                    {
                        if (isoCountryCodes == null)
                        {
                            // Writes isoCountryCodes itself instead of returning it, so the lock
                            // and the null checks here are what keep it to a single build.
                            computeIsoCountryCodes();
                        }
                    }
                }

                return isoCountryCodes;
            }
            case COMMON_ISO_COUNTRY_CODE:
            {
                if (isEmpty())
                {
                    return "";
                }

                if (commonIsoCountryCode == null)
                {
                    synchronized (this)
                    {
                        if (commonIsoCountryCode == null)
                        {
                            // May cache an empty string when the cards disagree on country, and
                            // that result is kept rather than recomputed.
                            commonIsoCountryCode = computeCommonIsoCountryCode();
                        }
                    }
                }

                return commonIsoCountryCode;
            }
        }
        // Every current SimDataType constant returns above, so this is reached only for a constant
        // with no case.
        throw new IllegalArgumentException();
    }

    /**
     * Uses the same lazy, double-checked build as getSimData, joining raw simState values. If
     * markNoPermission ran first, the non-null marker is returned instead of a build. An empty
     * list returns an empty string even when the marker is set.
     */
    private String getSimStates()
    {
        if (isEmpty())
        {
            return "";
        }

        if (simStates == null)
        {
            synchronized (this)
            {
                if (simStates == null)
                {
                    StringBuilder builder = new StringBuilder();
                    for (SimCard simCard : this)
                    {
                        if (!TextUtils.isEmpty(simCard.simState))
                        {
                            if (!TextUtils.isEmpty(builder))
                            {
                                builder.append(",");
                            }
                            builder.append(simCard.simState);
                        }
                    }

                    simStates = builder.toString();
                }
            }
        }

        return simStates;
    }

    /**
     * Joins the non-empty simCountryIso values with commas, so cards with ru, empty and kz give
     * ru,kz. Called only from getSimData while it holds the lock on this.
     */
    private void computeIsoCountryCodes()
    {
        String list = "";
        for (SimCard simCard : this)
        {
            if (!TextUtils.isEmpty(simCard.simCountryIso))
            {
                if (!TextUtils.isEmpty(list))
                {
                    list += ",";
                }
                list += simCard.simCountryIso;
            }
        }

        isoCountryCodes = list;
    }

    // Returns the country code shared by all cards that have one, or an empty string if they differ.
    private String computeCommonIsoCountryCode()
    {
        if (isEmpty())
        {
            return "";
        }

        // With a single card, its code is returned unchanged and skips the empty check in the
        // loop, so the result is whatever that card holds.
        if (size() == 1)
        {
            return get(0).simCountryIso;
        }

        String commonCode = null;
        for (SimCard simCard : this)
        {
            // Cards without a code are ignored, so ru, empty and RU yield ru.
            if (TextUtils.isEmpty(simCard.simCountryIso))
            {
                continue;
            }

            // Only non-empty codes are ever stored, so this holds only until the first code is
            // seen. Later codes are compared case-insensitively, and the first one that differs,
            // for example ru then kz, ends the search with an empty string.
            if (TextUtils.isEmpty(commonCode))
            {
                commonCode = simCard.simCountryIso;
            }
            else if (!commonCode.equalsIgnoreCase(simCard.simCountryIso))
            {
                return "";
            }
        }

        // Null here means no card had a code, which maps to an empty string.
        return commonCode != null ? commonCode : "";
    }

    /**
     * Overwrites any cached states. Because the field is then non-null, the lazy build in
     * getSimStates never replaces the marker.
     */
    void markNoPermission()
    {
        simStates = "no_permission";
    }

    /**
     * False when the list is empty, when no card reports a state (the cached empty string), or
     * when the marker was set.
     */
    public boolean hasPermission()
    {
        String states = getSimStates();
        return !TextUtils.isEmpty(states) && !TextUtils.equals(states, "no_permission");
    }

    /**
     * ORs each card's dataFlag, so one card with the flag set is enough. Without permission it
     * returns false without reading the cards.
     */
    public boolean hasDataFlag()
    {
        boolean hasDataFlag = false;
        if (hasPermission())
        {
            if (!isEmpty())
            {
                for (SimCard simCard : this)
                {
                    hasDataFlag = hasDataFlag | simCard.dataFlag;
                }
            }
        }

        return hasDataFlag;
    }

    @Override
    public String toString()
    {
        // Unlike the cached getters, this includes every card, empty or not, through the card's
        // own toString.
        String list = "";
        for (SimCard simCard : this)
        {
            if (!TextUtils.isEmpty(list))
            {
                list += ",";
            }
            list += simCard.toString();
        }

        return "SimCardData{items='[" + list + "]'}";
    }
}
