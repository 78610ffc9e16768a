/*
 * Orders name/value pairs by where their names appear in a given array, so sorting with it forces
 * a fixed field sequence. InitParams uses it to put product, pinfo and params in that order.
 */
package com.netease.loginapi.library.vo;

import com.netease.loginapi.util.ValueChecker;
import com.netease.urs.android.http.NameValuePair;

import java.util.Comparator;

class ParamOrderComparator implements Comparator {
    final InitParams owner;
    final String[] order;

    ParamOrderComparator(InitParams owner, String[] order) {
        this.owner = owner;
        this.order = order;
    }

    @Override
    public int compare(Object first, Object second) {
        final NameValuePair left = (NameValuePair) first;
        final NameValuePair right = (NameValuePair) second;
        return this.compareByKey(left, right);
    }

    public int compareByKey(NameValuePair left, NameValuePair right) {
        // Returns the difference between the two positions. With {product, pinfo, params},
        // comparing pinfo (1) with product (0) gives 1, so product sorts first.
        return ValueChecker.indexOf(order, left.getName()) - ValueChecker.indexOf(order, right.getName());
    }
}
