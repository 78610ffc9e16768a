/*
 * Holds a raw, transient list of NamedEntry items and looks one up by its exact name.
 */
package com.netease.loginapi.library;

import com.netease.urs.android.http.NamedEntry;

import java.util.List;

public class ParamList {
    private transient List items;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    /**
     * A linear scan returns the first entry whose name equals key. A null list or no match returns
     * null, and every item must be a NamedEntry or the cast fails.
     */
    public NamedEntry findItem(String key) {
        if (items != null) {
            for (Object item : items) {
                NamedEntry i = (NamedEntry) item;
                if (i.getName().equals(key)){
                    return i;
                }
            }
        }
        return null;
    }

    public void reset(){

    }
}
