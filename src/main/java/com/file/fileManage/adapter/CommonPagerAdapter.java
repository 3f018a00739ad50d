/*
 * Feeds a ViewPager from a fixed list of fragments with a parallel list of titles. Page i shows
 * fragmentList[i] with the title mTitles[i], so mTitles needs at least as many entries as
 * fragmentList.
 */
package com.file.fileManage.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommonPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> mTitles;


    public CommonPagerAdapter(FragmentManager fragmentManager, List<String> mTitles, List<Fragment> fragmentList) {
        super(fragmentManager);
        this.mTitles = mTitles;
        this.fragmentList = fragmentList;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public Fragment getItem(int i) {
        return fragmentList.get(i);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * FragmentPagerAdapter tags each fragment it adds by this id. Using the fragment's hashCode
     * means a different fragment at the same position gets a new tag instead of reusing the old
     * fragment's tag. Positions out of range fall back to the default id, which is the position.
     */
    @Override
    public long getItemId(int position) {
        super.getItemId(position);
        if(fragmentList==null||fragmentList.size()<=position){
            return super.getItemId(position);
        }
        return  fragmentList.get(position).hashCode();
    }
}
