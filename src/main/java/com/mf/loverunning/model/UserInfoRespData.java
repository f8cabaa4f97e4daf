/*
 * Holds a user profile response that Gson fills by reflection, each private field bound to the
 * JSON key named in its @SerializedName annotation. Every field has a plain getter and setter pair
 * with no checks, conversion or derived values, so data passes through unchanged. Times, sex and
 * state text stay as the raw strings sent, with no parsing into dates or enums, and fields whose
 * keys are missing keep the Java default of null.
 */
package com.mf.loverunning.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoRespData {
    @SerializedName("activateTime")
    private String mActivateTime;
    @SerializedName("addTime")
    private String mAddTime;
    @SerializedName("bankAccounts")
    private String mBankAccounts;
    /**
     * Boxed Long, so an absent bankAreaID reads back as null, and auto-unboxing it into a long
     * throws NullPointerException.
     */
    @SerializedName("bankAreaID")
    private Long mBankAreaID;
    @SerializedName("benefitULT")
    private Long mBenefitULT;
    @SerializedName("chatAccounts")
    private String mChatAccounts;
    @SerializedName("commendPassportName")
    private String mCommendPassportName;
    /**
     * Held as a plain string; nothing here checks that it forms a valid URL, and the same holds
     * for siteURL.
     */
    @SerializedName("headImgUrl")
    private String mHeadImgUrl;
    @SerializedName("mobile")
    private String mMobile;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("passportName")
    private String mPassportName;
    @SerializedName("projectName")
    private String mProjectName;
    @SerializedName("realName")
    private String mRealName;
    /**
     * sex and sexValue come from two separate keys and are stored independently; neither setter
     * updates the other.
     */
    @SerializedName("sex")
    private String mSex;
    @SerializedName("sexValue")
    private String mSexValue;
    @SerializedName("siteURL")
    private String mSiteURL;
    @SerializedName("userLevel")
    private Long mUserLevel;
    @SerializedName("userStateText")
    private String mUserStateText;
    @SerializedName("userType")
    private Long mUserType;

    public String getActivateTime() {
        return mActivateTime;
    }

    public void setActivateTime(String activateTime) {
        mActivateTime = activateTime;
    }

    public String getAddTime() {
        return mAddTime;
    }

    public void setAddTime(String addTime) {
        mAddTime = addTime;
    }

    public String getBankAccounts() {
        return mBankAccounts;
    }

    public void setBankAccounts(String bankAccounts) {
        mBankAccounts = bankAccounts;
    }

    public Long getBankAreaID() {
        return mBankAreaID;
    }

    public void setBankAreaID(Long bankAreaID) {
        mBankAreaID = bankAreaID;
    }

    public Long getBenefitULT() {
        return mBenefitULT;
    }

    public void setBenefitULT(Long benefitULT) {
        mBenefitULT = benefitULT;
    }

    public String getChatAccounts() {
        return mChatAccounts;
    }

    public void setChatAccounts(String chatAccounts) {
        mChatAccounts = chatAccounts;
    }

    public String getCommendPassportName() {
        return mCommendPassportName;
    }

    public void setCommendPassportName(String commendPassportName) {
        mCommendPassportName = commendPassportName;
    }

    public String getHeadImgUrl() {
        return mHeadImgUrl;
    }

    /**
     * Setters store the argument as given, null included, so passing null clears the previous
     * value.
     */
    public void setHeadImgUrl(String headImgUrl) {
        mHeadImgUrl = headImgUrl;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mobile) {
        mMobile = mobile;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getPassportName() {
        return mPassportName;
    }

    public void setPassportName(String passportName) {
        mPassportName = passportName;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public String getRealName() {
        return mRealName;
    }

    public void setRealName(String realName) {
        mRealName = realName;
    }

    public String getSex() {
        return mSex;
    }

    public void setSex(String sex) {
        mSex = sex;
    }

    public String getSexValue() {
        return mSexValue;
    }

    public void setSexValue(String sexValue) {
        mSexValue = sexValue;
    }

    public String getSiteURL() {
        return mSiteURL;
    }

    public void setSiteURL(String siteURL) {
        mSiteURL = siteURL;
    }

    public Long getUserLevel() {
        return mUserLevel;
    }

    public void setUserLevel(Long userLevel) {
        mUserLevel = userLevel;
    }

    public String getUserStateText() {
        return mUserStateText;
    }

    public void setUserStateText(String userStateText) {
        mUserStateText = userStateText;
    }

    /**
     * May return null; compare with equals after a null check, since == on boxed Longs compares
     * identity outside the small cached range.
     */
    public Long getUserType() {
        return mUserType;
    }

    public void setUserType(Long userType) {
        mUserType = userType;
    }

}
