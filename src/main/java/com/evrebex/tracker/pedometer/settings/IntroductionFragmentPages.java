/*
 * Shows one introduction page. It keeps the page index, turns it into an IntroductionItem when the
 * view is built, and fills the title, content, tips and image from that item's resource ids.
 * getInstance sets the index on a new instance directly rather than through fragment arguments.
 * onSaveInstanceState therefore writes the index to the bundle under KEY_CONTENT, and onCreate
 * reads it back. Without a saved bundle, a recreated page keeps the default index 0.
 */
package com.evrebex.tracker.pedometer.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

public class IntroductionFragmentPages extends Fragment {

    /**
     * Page position in the range 0 to 9. It is used directly as an index into the IntroductionItem
     * tables.
     */
    private int mIndex = 0;

    private static String KEY_CONTENT = "key_content";

    private TextView mTextViewTitle;

    private TextView mTextViewContent;

    private ImageView mImageViewPic;

    private TextView mTextViewTips;

    public static IntroductionFragmentPages getInstance(int moduleIndex) {

        IntroductionFragmentPages fragmentPage = new IntroductionFragmentPages();
        fragmentPage.mIndex = moduleIndex;
        return fragmentPage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            // Restores the index that onSaveInstanceState stored, so a recreated page shows the
            // same slot and not page 0.
            mIndex = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction_page, null);
        mTextViewTitle = (TextView) view.findViewById(R.id.text_view_intro_title);
        mTextViewContent = (TextView) view.findViewById(R.id.text_view_intro_content);
        mTextViewTips = (TextView) view.findViewById(R.id.text_view_intro_tips);
        mImageViewPic = (ImageView) view.findViewById(R.id.image_view_intro_pic);
        // getIntroductionItem indexes its arrays without a bounds check, so mIndex must stay
        // within 0 to 9.
        IntroductionItem introductionItem = IntroductionItem.getIntroductionItem(mIndex);
        initView(introductionItem);
        return view;
    }

    private void initView(IntroductionItem introductionItem) {
        // Each view is set only when its slot holds a real id; for NO_SUCH_ITEM the view keeps
        // what the layout gave it. For example, index 5 has no image and no tips, so only the
        // title and content change.
        if (introductionItem.getTitleResourceId() != IntroductionItem.NO_SUCH_ITEM) {
            mTextViewTitle.setText(introductionItem.getTitleResourceId());
        }
        if (introductionItem.getContentResourceId() != IntroductionItem.NO_SUCH_ITEM) {
            mTextViewContent.setText(introductionItem.getContentResourceId());
        }
        if (introductionItem.getTipsResourceId() != IntroductionItem.NO_SUCH_ITEM) {
            mTextViewTips.setText(introductionItem.getTipsResourceId());
        }

        if (introductionItem.getImageResourceId() != IntroductionItem.NO_SUCH_ITEM) {
            mImageViewPic.setImageResource(introductionItem.getImageResourceId());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the index so that onCreate can restore it after the fragment is recreated.
        out.putInt(KEY_CONTENT, mIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
