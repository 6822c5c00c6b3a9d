/*
 * Holds the display state of one selectable message item: an image resource id, a background
 * colour for each state and a selection flag. Nothing here picks a colour, so callers read
 * getIsSelected and choose between the two colour getters.
 */
package com.bravatro.thanks.touch.model;

public class Message {
    private int mTextImageRedId;
    private int mBgColorNormal;
    private int mBgColorSelected;
    private boolean mIsSelected;

    /**
     * The selected colour comes before the normal colour, the reverse of the field order. Passing
     * them the other way round swaps the two backgrounds.
     */
    public Message(int textImageResId, int bgColorSelected, int bgColorNormal, boolean isSelected){
        mTextImageRedId = textImageResId;
        mBgColorSelected = bgColorSelected;
        mIsSelected = isSelected;
        mBgColorNormal = bgColorNormal;
    }

    public void setTextImageResId(int resId){
        mTextImageRedId = resId;
    }

    public int getTextImageResId(){
        return mTextImageRedId;
    }

    public void setIsSelected(boolean isSelected){
        mIsSelected = isSelected;
    }

    public boolean getIsSelected(){
        return mIsSelected;
    }

    public int getBgColorSelected() {
        return mBgColorSelected;
    }
    public void setBgColorSelected(int bgColor) {
        this.mBgColorSelected = bgColor;
    }
    public int getBgColorNormal() {
        return mBgColorNormal;
    }
    public void setBgColorNormal(int bgColor) {
        this.mBgColorNormal = bgColor;
    }
}
