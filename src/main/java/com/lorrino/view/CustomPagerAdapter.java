/*
 * Feeds a fixed list of prebuilt pages to a ViewPager, using each page view as its own key object.
 */
package com.lorrino.view;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * One page per screen. MomentUtils adds the pages to the pager itself, so a page is added here only
 * when the pager has removed it.
 */
class CustomPagerAdapter extends PagerAdapter {

    @NonNull
    private final List<FrameLayout> pages;

    CustomPagerAdapter(@NonNull List<FrameLayout> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // The list is kept by reference, not copied, so after it changes notifyDataSetChanged must
        // run before the pager reads the count again.
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = pages.get(position);
        // Adding a view that already has a parent would throw, so a page that is still attached is
        // only returned.
        if (page.getParent() == null) {
            container.addView(page);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
