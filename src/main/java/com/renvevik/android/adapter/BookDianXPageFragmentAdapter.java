package com.renvevik.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One page fragment per book page, made up front so the activity can reach each by index.
 */
public class BookDianXPageFragmentAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public BookDianXPageFragmentAdapter(FragmentManager fm, List<DianXPage> pages) {
        super(fm);
        for (int i = 0; i < pages.size(); i++) {
            BookDianXPageDrawFragment fragment = BookDianXPageDrawFragment.newInstance(pages.get(i));
            fragment.setPagePosition(i);
            fragments.add(fragment);
        }
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The pager reuses a page fragment it already holds (after the book loads again), so the list
     * keeps the one it shows.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
