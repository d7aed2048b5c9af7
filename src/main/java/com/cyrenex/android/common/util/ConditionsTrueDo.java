/*
 * Holds items back in a list until a flag is set, then hands them to a listener. While the flag is
 * false, add appends to the list and drops the oldest item once maxCounter is reached. While the
 * flag is true and a listener is set, add first drains the buffered items in insertion order, then
 * passes on the new one. setFlag(false) resumes buffering.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ConditionsTrueDo<Param> {
    int maxCounter = 1000;
    List<Param> mList = null;
    ConditionsTrueListener<Param> mListener = null;
    boolean mFlag = false;


    /**
     * A negative maxCounter keeps the default of 1000.
     */
    public ConditionsTrueDo(int maxCounter, ConditionsTrueListener<Param> listener) {
        super();
        if (maxCounter >= 0) {
            this.maxCounter = maxCounter;
        }
        this.mListener = listener;
        mList = Collections.synchronizedList(new LinkedList<Param>());
    }

    /**
     * A given list is used as it is, with no synchronized wrapping, and maxCounter stays 1000.
     */
    public ConditionsTrueDo(List<Param> list, ConditionsTrueListener<Param> listener) {
        super();
        if (list == null) {
            mList = Collections.synchronizedList(new ArrayList<Param>());
        } else {
            mList = list;
        }
        this.mListener = listener;
    }

    public ConditionsTrueDo(ConditionsTrueListener<Param> listener) {
        this(1000, listener);
    }

    /**
     * Example with maxCounter 3: adding a, b, c, d while the flag is false leaves b, c, d. After
     * setFlag(true), adding e delivers b, c, d, then e. A null param is ignored.
     */
    public void add(Param param) {
        if (param == null) {
            return;
        }

        if (!mFlag) {
            if (mList.size() >= maxCounter) {
                mList.remove(0);
            }
            mList.add(param);
        } else {
            if (mListener != null) {
                dispatchParam();
                mListener.getParam(param);
            } else {
                if (mList.size() >= maxCounter) {
                    mList.remove(0);
                }
                mList.add(param);
            }
        }
    }

    private void dispatchParam() {
        if (!mList.isEmpty() && mListener != null) {
            Iterator<Param> iter = mList.iterator();
            while (iter.hasNext()) {
                Param tempParam = iter.next();
                // Each item is removed before the listener sees it, so a later drain cannot
                // deliver it again.
                iter.remove();
                mListener.getParam(tempParam);
            }
        }
    }

    public void setFlag(boolean flag) {
        this.mFlag = flag;
    }

    public void clear() {
        mList.clear();
    }


    public interface ConditionsTrueListener<Param> {

        void getParam(Param param);
    }
}
