package com.pellelix.bbm.lib;

import java.util.ArrayList;

/**
 * Singleton that holds a shared StatBean and its history items.
 * This could get cleared, so all users of this object should be cognizant of that fact...
 */
public class StatBeanSharer {

    /**
     * Created lazily on first getInstance and then kept for the life of the process.
     */
    private static StatBeanSharer mMe = null;

    private StatBean mSharedStatBean = null;
    private ArrayList<StatBean.HistoryItem> mHistoryItems = null;

    private StatBeanSharer () {
    }

    public static StatBeanSharer getInstance() {
        if (mMe == null) {
            mMe = new StatBeanSharer();
        }
        return mMe;
    }

    public void setStatBean(StatBean statBean) {
        mSharedStatBean = statBean;
    }

    public StatBean getStatBean() {
        return mSharedStatBean;
    }

    public ArrayList<StatBean.HistoryItem> getHistoryItems() {
        return mHistoryItems;
    }

    public void setHistoryItems(ArrayList<StatBean.HistoryItem> historyItems) {
        mHistoryItems = historyItems;
    }

    /**
     * Releases the shared bean and history items.
     */
    public void clearBeans() {
        // After this, both getters return null until set again, so callers must handle null.
        mSharedStatBean = null;
        mHistoryItems = null;
    }

}
