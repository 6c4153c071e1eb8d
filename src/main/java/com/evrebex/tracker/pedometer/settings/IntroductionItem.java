/*
 * Holds parallel tables of string and drawable resource ids for the ten introduction pages, with
 * one slot per page in each table. getIntroductionItem copies slot index of every table into a new
 * item, and the page reads that item through its getters. NO_SUCH_ITEM in a slot means the page
 * has nothing of that kind to show.
 */
package com.evrebex.tracker.pedometer.settings;

import com.evrebex.tracker.pedometer.R;

public class IntroductionItem {

    /**
     * Generated resource ids are positive, so -1 cannot clash with a real id.
     */
    public static int NO_SUCH_ITEM = -1;

    private static int[] titleResourceIds = new int[]{
            R.string.title_bar_intro_title_1,
            R.string.title_bar_intro_title_2,
            R.string.title_bar_intro_title_3,
            R.string.title_bar_intro_title_4,
            R.string.title_bar_intro_title_5,
            R.string.title_bar_intro_title_6,
            R.string.title_bar_intro_title_7,
            R.string.title_bar_intro_title_8,
            R.string.title_bar_intro_title_9,
            R.string.title_bar_intro_title_10,
    };

    private static int[] contentResourceIds = new int[]{
            R.string.text_view_intro_content_1,
            R.string.text_view_intro_content_2,
            R.string.text_view_intro_content_3,
            R.string.text_view_intro_content_4,
            R.string.text_view_intro_content_5,
            R.string.text_view_intro_content_6,
            R.string.text_view_intro_content_7,
            R.string.text_view_intro_content_8,
            R.string.text_view_intro_content_9,
            R.string.text_view_intro_content_10,
    };

    /**
     * Slot 5, the sixth page, has no picture.
     */
    private static int[] imageResourceIds = new int[]{
            R.drawable.introduction_1,
            R.drawable.introduction_2,
            R.drawable.introduction_3,
            R.drawable.introduction_4,
            R.drawable.introduction_5,
            NO_SUCH_ITEM,
            R.drawable.introduction_7,
            R.drawable.introduction_8,
            R.drawable.introduction_9,
            R.drawable.introduction_10,
    };

    /**
     * Only slots 4 and 9, the fifth and tenth pages, carry a tips string.
     */
    private static int[] contentTipsIds = new int[]{
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            R.string.text_view_intro_tips_5,
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            NO_SUCH_ITEM,
            R.string.text_view_intro_tips_10,
    };


    /**
     * Every field starts as NO_SUCH_ITEM, so an item built without the setters shows nothing.
     */
    private int titleResourceId = NO_SUCH_ITEM;

    private int contentResourceId = NO_SUCH_ITEM;

    private int imageResourceId = NO_SUCH_ITEM;

    private int tipsResourceId = NO_SUCH_ITEM;

    public int getTipsResourceId() {
        return tipsResourceId;
    }

    public void setTipsResourceId(int tipsResourceId) {
        this.tipsResourceId = tipsResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public int getContentResourceId() {
        return contentResourceId;
    }

    public void setContentResourceId(int contentResourceId) {
        this.contentResourceId = contentResourceId;
    }

    public int getTitleResourceId() {
        return titleResourceId;
    }

    public void setTitleResourceId(int titleResourceId) {
        this.titleResourceId = titleResourceId;
    }

    /**
     * The index must be from 0 to 9, because each of the four arrays has ten entries and a value
     * outside that range throws ArrayIndexOutOfBoundsException. For example, index 4 yields
     * title_5, content_5, introduction_5 and tips_5, while index 0 yields the first title, content
     * and image with no tips.
     */
    public static IntroductionItem getIntroductionItem(int index) {
        IntroductionItem introductionItem = new IntroductionItem();
        introductionItem.setTitleResourceId(titleResourceIds[index]);
        introductionItem.setContentResourceId(contentResourceIds[index]);
        introductionItem.setImageResourceId(imageResourceIds[index]);
        introductionItem.setTipsResourceId(contentTipsIds[index]);

        return introductionItem;
    }
}
