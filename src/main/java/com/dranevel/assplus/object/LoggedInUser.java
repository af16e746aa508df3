/*
 * Keeps one user's account name, user ID, password and device ID as plain mutable strings, set
 * together by the constructor and changeable one by one.
 */
package com.dranevel.assplus.object;

/**
 * Class holding authenticated user details.
 */


public class LoggedInUser {
    private static final String TAG = "LoggedInUser";

    private String userId,userAccount,userPwd,device;


    /**
     * The account comes first and the user ID second, the reverse of the field declaration, so
     * both String arguments compile when swapped.
     */
    public LoggedInUser(String account,String userId,String pwd,String device) {
        this.userId = userId;
        this.userAccount = account;
        this.userPwd = pwd;
        this.device = device;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String str) {
        this.userId = str;
    }

    public String getAccount() {
        return userAccount;
    }

    public void setAccount(String str) {
        this.userAccount = str;
    }

    public String getPassword() {
        return userPwd;
    }

    public void setPassword(String str) {
        this.userPwd = str;
    }

    public String getDeviceId() {
        return device;
    }

    public void setDeviceId(String str) {
        this.device = str;
    }

}
