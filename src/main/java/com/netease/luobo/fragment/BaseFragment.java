package com.netease.luobo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

public class BaseFragment extends Fragment {

    // Keeps state across fragment recreation, keyed by the owning fragment's uid
    public static class FragmentHolder {

        private String key;

        /**
         * Stores this holder under the fragment's uid, first removing any holder already kept
         * under that key.
         */
        protected void bind(BaseFragment fragment) {
            key = fragment.uid + "";
            unbind();

            holders.put(key, this);
        }

        protected void unbind() {
            holders.remove(key);
        }

        /**
         * Returns null once the fragment's onDestroy has run, until a fragment with the same uid
         * registers again in onCreate.
         */
        protected Object getFragment() {
            return fragments.get(key);
        }
    }

    private static HashMap<String, FragmentHolder> holders = new HashMap<>();

    private static HashMap<String, BaseFragment> fragments = new HashMap<>();

    private static long nextUid = 0;

    private long uid = 0;

    {
        uid = nextUid;
    }

    private void unregister() {
        fragments.remove(uid + "");
    }

    /**
     * A new fragment takes the next uid. A recreated one reuses its saved uid, so holders bound
     * under that key stay reachable, and the counter moves past it so no new fragment takes it.
     */
    private void register(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            uid = nextUid++;
        } else {
            uid = savedInstanceState.getLong("FragmentUID");
            nextUid = Math.max(nextUid, uid + 1);
        }

        fragments.put(uid + "", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        register(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("FragmentUID", uid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregister();
    }

    protected FragmentHolder getHolder() {
        return holders.get(uid + "");
    }
}
