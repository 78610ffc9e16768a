/*
 * Supplies three home pages to a ViewPager: index 0 HomeHotFragment, 1 HomeFocusFragment, 2
 * MyCenterFragment. Fragments created by getItem are remembered by position and dropped in
 * destroyItem, so getFragment returns only pages that currently exist and null for the rest.
 */
package com.netease.luobo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.netease.luobo.activity.my.MyCenterFragment;
import com.netease.luobo.fragment.HomeFocusFragment;
import com.netease.luobo.fragment.HomeHotFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Sized from getCount, which returns the constant 3, so calling it during field initialization
     * is fine.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>(getCount());

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Removing the entry keeps getFragment from returning a fragment the pager has just
        // removed.
        fragments.remove(position);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new HomeHotFragment();
                break;
            case 1:
                fragment = new HomeFocusFragment();
                break;
            case 2:
                fragment = new MyCenterFragment();
                break;
            default:
                break;
        }
        // Positions outside 0 to 2 store and return null.
        fragments.put(position, fragment);
        return fragment;
    }
}
