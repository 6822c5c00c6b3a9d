/*
 * Holds one card's data as plain mutable fields, with one getter and one setter for each field.
 * Nothing here checks, derives or stores anything, so each id, count and flag keeps exactly what
 * the caller last set. Fields that were never set keep Java defaults: 0 for ints, false for flags
 * and null for strings. Unlike the other models, Card is not Parcelable, so it cannot be put into
 * a Parcel as it stands.
 */
package com.bravatro.thanks.touch.model;

public class Card {
    private int mCardId;
    private int mUserId;
    private int mTargetUserId;
    /**
     * The getter for this flag is named ismIsRead while its setter is setIsRead, so callers and
     * any name-based mapping must use those exact, mismatched names.
     */
    private boolean mIsRead;
    private boolean mIsPublic;
    private int mRelatedCardCount;
    /**
     * Stays 0 until setParentCardId is called; no code here links it to another Card.
     */
    private int mParentCardId;
    private String mText;
    /**
     * Null until set, so readers of getVoiceUrl must handle a card without a voice URL.
     */
    private String mVoiceUrl;
    /**
     * These three counters are never incremented here; they change only when a caller sets a whole
     * new value.
     */
    private int mThanksCount;
    private int mCommentedCount;
    private int mViewedCount;
    /**
     * All three state flags default to false, and each has an is/set pair under its own name.
     */
    private boolean mIsDeleted;
    private boolean mIsArchived;
    private boolean mIsThanksByMe;

    public int getCardId() {
        return mCardId;
    }
    public void setCardId(int cardId) {
        this.mCardId = cardId;
    }
    public int getUserId() {
        return mUserId;
    }
    public void setUserId(int userId) {
        this.mUserId = userId;
    }
    public int getTargetUserId() {
        return mTargetUserId;
    }
    public void setTargetUserId(int targetUserId) {
        this.mTargetUserId = targetUserId;
    }
    public boolean ismIsRead() {
        return mIsRead;
    }
    public void setIsRead(boolean isRead) {
        this.mIsRead = isRead;
    }
    public boolean ismIsPublic() {
        return mIsPublic;
    }
    public void setIsPublic(boolean isPublic) {
        this.mIsPublic = isPublic;
    }
    public int getRelatedCardCount() {
        return mRelatedCardCount;
    }
    public void setRelatedCardCount(int relatedCardCount) {
        this.mRelatedCardCount = relatedCardCount;
    }
    public int getParentCardId() {
        return mParentCardId;
    }
    public void setParentCardId(int parentCardId) {
        this.mParentCardId = parentCardId;
    }
    public String getText() {
        return mText;
    }
    public void setText(String text) {
        this.mText = text;
    }
    public String getVoiceUrl() {
        return mVoiceUrl;
    }
    public void setVoiceUrl(String voiceUrl) {
        this.mVoiceUrl = voiceUrl;
    }
    public int getThanksCount() {
        return mThanksCount;
    }
    public void setThanksCount(int thanksCount) {
        this.mThanksCount = thanksCount;
    }
    public int getCommentedCount() {
        return mCommentedCount;
    }
    public void setCommentedCount(int commentedCount) {
        this.mCommentedCount = commentedCount;
    }
    public int getViewedCount() {
        return mViewedCount;
    }
    public void setViewedCount(int viewedCount) {
        this.mViewedCount = viewedCount;
    }
    public boolean isIsDeleted() {
        return mIsDeleted;
    }
    public void setIsDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }
    public boolean isIsArchived() {
        return mIsArchived;
    }
    public void setIsArchived(boolean isArchived) {
        this.mIsArchived = isArchived;
    }
    public boolean isIsThanksByMe() {
        return mIsThanksByMe;
    }
    public void setIsThanksByMe(boolean isThanksByMe) {
        this.mIsThanksByMe = isThanksByMe;
    }

}
