/*
 * Tracks today's view counts per flat ad type and per app id, tied to the calendar year and
 * day-of-year stored with them. Every getter and adder first compares the current date with that
 * stored pair. On any difference it saves the new date and clears both maps, so counts roll over
 * lazily at the first access on a new day rather than on a timer. Both maps share this one
 * rollover, so an ad-type call on a new day also empties the app counts.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.appbooster.jar.af_Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains daily data about the frequency capping.
 */
class DailyCappingData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number of views for each flat ad type today, keyed by the enum value; a type that is absent
     * counts as zero.
     */
    private Map<Ad.AFFlatAdType, Long> mDailyAdFormatViews;

    /**
     * Number of views for each app store app today.
     */
    private Map<Long, Long> mDailyAppViews;

    /**
     * Current year.
     */
    private long mCurrentYear;

    /**
     * Current day of year.
     */
    private long mCurrentDayOfYear;

    DailyCappingData() {
        mDailyAdFormatViews = new HashMap<Ad.AFFlatAdType, Long>();
        mDailyAppViews = new HashMap<Long, Long>();
        // Both parts of the date come from the default Calendar, so day boundaries follow the
        // device's default time zone.
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        mCurrentDayOfYear = Calendar.getInstance()
                .get(Calendar.DAY_OF_YEAR);

        mDailyAdFormatViews.clear();
        mDailyAppViews.clear();
    }

    void reset() {
        af_Log.d("DefaultAFAdSDK", "Capping: reset daily data");
        mDailyAdFormatViews.clear();
        mDailyAppViews.clear();
    }

    /**
     * Recreates whichever map is null, leaving a non-null map and its counts untouched.
     */
    void check() {
        if (mDailyAdFormatViews == null) {
            mDailyAdFormatViews = new HashMap<Ad.AFFlatAdType, Long>();
        }
        if (mDailyAppViews == null) {
            mDailyAppViews = new HashMap<Long, Long>();
        }
    }

    long getViewsForFlatAdType(Ad.AFFlatAdType nType) {
        final long nNewYear = Calendar.getInstance().get(Calendar.YEAR);
        final long nNewDayOfYear = Calendar.getInstance().get(
                Calendar.DAY_OF_YEAR);
        // Either part differing counts as a new day: going from day 365 to day 1 of the next year
        // changes both, and a same-numbered day in a different year changes the year only.
        if (nNewYear != mCurrentYear || nNewDayOfYear != mCurrentDayOfYear) {
            mCurrentYear = nNewYear;
            mCurrentDayOfYear = nNewDayOfYear;
            af_Log.d("DefaultAFAdSDK", "Capping: new day");
            // reset() clears the app counts too, not just the ad-type counts.
            reset();
        }

        if (mDailyAdFormatViews.containsKey(nType) == true) {
            return mDailyAdFormatViews.get(nType).longValue();
        }
        // An ad type not viewed today reads as 0.
        return 0;
    }

    void addViewForFlatAdType(Ad.AFFlatAdType nType) {
        final long nNewYear = Calendar.getInstance().get(Calendar.YEAR);
        final long nNewDayOfYear = Calendar.getInstance().get(
                Calendar.DAY_OF_YEAR);
        // The rollover runs before counting, so the first view on a new day stores 1 instead of
        // adding to the previous day's total.
        if (nNewYear != mCurrentYear || nNewDayOfYear != mCurrentDayOfYear) {
            mCurrentYear = nNewYear;
            mCurrentDayOfYear = nNewDayOfYear;
            af_Log.d("DefaultAFAdSDK", "Capping: new day");
            reset();
        }

        if (mDailyAdFormatViews.containsKey(nType) == true) {
            mDailyAdFormatViews.put(nType,
                    mDailyAdFormatViews.get(nType).longValue() + 1);
        } else {
            mDailyAdFormatViews.put(nType, 1L);
        }
        af_Log.d("DefaultAFAdSDK", "Capping: added view for ad type " + nType
                + ", total now: " + mDailyAdFormatViews.get(nType));
    }

    long getViewsForApp(long nAppId) {
        final long nNewYear = Calendar.getInstance().get(Calendar.YEAR);
        final long nNewDayOfYear = Calendar.getInstance().get(
                Calendar.DAY_OF_YEAR);
        if (nNewYear != mCurrentYear || nNewDayOfYear != mCurrentDayOfYear) {
            mCurrentYear = nNewYear;
            mCurrentDayOfYear = nNewDayOfYear;
            af_Log.d("DefaultAFAdSDK", "Capping: new day");
            reset();
        }

        // This reads after the same rollover check, so a stale app count from an earlier day is
        // never returned.
        if (mDailyAppViews.containsKey(nAppId) == true) {
            return mDailyAppViews.get(nAppId).longValue();
        }
        return 0;
    }

    void addViewForApp(long nAppId) {
        final long nNewYear = Calendar.getInstance().get(Calendar.YEAR);
        final long nNewDayOfYear = Calendar.getInstance().get(
                Calendar.DAY_OF_YEAR);
        if (nNewYear != mCurrentYear || nNewDayOfYear != mCurrentDayOfYear) {
            mCurrentYear = nNewYear;
            mCurrentDayOfYear = nNewDayOfYear;
            af_Log.d("DefaultAFAdSDK", "Capping: new day");
            reset();
        }

        // Same pattern as for ad types: the first view today stores 1 and later views add 1 to the
        // stored total.
        if (mDailyAppViews.containsKey(nAppId) == true) {
            mDailyAppViews.put(nAppId, mDailyAppViews.get(nAppId).longValue() + 1);
        } else {
            mDailyAppViews.put(nAppId, 1L);
        }
        af_Log.d("DefaultAFAdSDK", "Capping: added view for app " + nAppId
                + ", total now: " + mDailyAppViews.get(nAppId));
    }
}
