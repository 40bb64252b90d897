/*
 * Supplies a ViewPager with four fixed tutorial pages, each inflated from one layout and filled by
 * position with a Lottie animation, its image-assets folder, a title and a message.
 * instantiateItem adds the inflated view to the container and returns that same view as the page
 * key, which is why isViewFromObject compares by identity and destroyItem can cast the key back to
 * a View and remove it.
 */
package com.galvero.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.galvero.R;

public class TutorialPagerAdapter extends PagerAdapter {

    /**
     * Used to inflate each page and to resolve title strings, held for the adapter's whole life.
     */
    private Context mContext;

    public TutorialPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false so inflation only builds the view tree; the view is added to the
        // container explicitly once it is filled in.
        View layout = inflater.inflate(R.layout.item_pager_tutorial, collection, false);
        LottieAnimationView lottieAnimationView = layout.findViewById(R.id.animation_view);
        TextView title = layout.findViewById(R.id.title);
        TextView message = layout.findViewById(R.id.message);

        // Pages are not in asset order: position 0 shows "second.json" with the walkthrough 2
        // texts and position 2 shows "first.json" with walkthrough 1. Only position 0 starts
        // playback here; the others are left at progress 0. Any position outside 0 to 3 keeps the
        // layout's defaults.
        switch (position) {
            case 0:
                lottieAnimationView.setAnimation("second.json");
                lottieAnimationView.setImageAssetsFolder("images");
                lottieAnimationView.setProgress(0);
                lottieAnimationView.playAnimation();
                title.setText(mContext.getString(R.string.title_walkthrough_2));
                message.setText(R.string.msg_walkthrough_2);
                break;
            case 1:
                lottieAnimationView.setAnimation("third.json");
                lottieAnimationView.setImageAssetsFolder("images");
                lottieAnimationView.setProgress(0);
                title.setText(mContext.getString(R.string.title_walkthrough_3));
                message.setText(R.string.msg_walkthrough_3);
                break;
            case 2:
                lottieAnimationView.setAnimation("first.json");
                lottieAnimationView.setImageAssetsFolder("images_1");
                lottieAnimationView.setProgress(0);
                title.setText(mContext.getString(R.string.title_walkthrough_1));
                message.setText(R.string.msg_walkthrough_1);
                break;
            case 3:
                lottieAnimationView.setAnimation("fourth.json");
                lottieAnimationView.setImageAssetsFolder("images_4");
                lottieAnimationView.setProgress(0);
                title.setText(mContext.getString(R.string.title_walkthrough_4));
                message.setText(R.string.msg_walkthrough_4);
                break;
        }

        collection.addView(layout);
        // The tag is "Page" plus the position, for example "Page2", so a page's view can be looked
        // up with findViewWithTag.
        layout.setTag("Page" + position);
        return layout;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in instantiateItem.
        return 4;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
