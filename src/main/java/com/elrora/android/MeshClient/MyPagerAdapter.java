/*
 * Supplies a three-page ViewPager and reacts to page changes. instantiateItem inflates one layout
 * per position and adds it to the container. It returns the View itself as the page key, so
 * isViewFromObject compares by identity and destroyItem casts the key back to a View to remove it.
 * onPageSelected updates indicator images and the next button found through the activity field, so
 * that field must be set before the pager reports any page selection to this listener.
 */
package com.elrora.android.MeshClient;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

public class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{
    public static final String TAG = "PagerAdapter";
    /**
     * Must refer to the activity that holds the three indicator images and the next button before
     * any page is selected.
     */
    Activity activity;

    public MyPagerAdapter()
    {
        super();
    }

    public int getCount()
    {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final int resId;
        LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        switch (position)
        {
        default:
            resId = 0;
            break;
        case 0:
            resId = R.layout.sharing;
            break;
        case 1:
            resId = R.layout.hotspots;
            break;
        case 2:
            resId = R.layout.better;
            break;
        }

        View view = inflater.inflate(resId, null);
        // The view is inflated without a parent, so it is attached here. The same object returned
        // below is the key the pager later passes to destroyItem.
        container.addView(view, 0);

        return view;
    }

    public void destroyItem(ViewGroup container, int position, Object object)
    {
        Log.i(TAG, "destroyItem: " + position + " " + object);
        container.removeView((View)object);
    }

    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    public void onPageScrollStateChanged(int state)
    {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    public void onPageSelected(int position)
    {
        Log.d(TAG, "onPageSelected " + position);
        ImageView installIntroSelect1 = (ImageView)activity.findViewById(R.id.installIntroSelect1);
        // Exactly one indicator is visible at a time: for position 1 only installIntroSelect2
        // shows, and the other two are GONE.
        installIntroSelect1.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        ImageView installIntroSelect2 = (ImageView)activity.findViewById(R.id.installIntroSelect2);
        installIntroSelect2.setVisibility(position == 1 ? View.VISIBLE : View.GONE);

        ImageView installIntroSelect3 = (ImageView)activity.findViewById(R.id.installIntroSelect3);
        installIntroSelect3.setVisibility(position == 2 ? View.VISIBLE : View.GONE);

        Button nextButton = (Button)activity.findViewById(R.id.installIntroNext);
        // Position 2 is the last of getCount's three pages, so the button reads finish there and
        // next on the other pages.
        nextButton.setText(position == 2 ? R.string.finish : R.string.next);

        EasyTracker.getTracker().sendEvent("ui_action", "create_view", "pager_" + position, 0L);
    }
}
