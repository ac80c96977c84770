/*
 * Holds the account details of a logged-in user as a plain bean with public getters. A caller
 * creates an instance and passes it to Assistant.getAccountInfo, which hands it to SocialNetwork
 * to fill. Each value stays at its default until a package-level setter replaces it, so readers
 * should be ready for empty strings as well as real values.
 */
package com.bralaro;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields default to empty strings and an empty list rather than null; only publicKey starts null.
 * Setters are package-private, so code outside com.bralaro can only read an AccountInfo.
 */
public class AccountInfo {
	/**
	 * Stays null until setPublicKey is called, unlike the other fields, which start non-null.
	 */
	private PublicKey publicKey = null;
	private String accountType = "";
	private List<String> deviceList = new ArrayList<String>();
	private String email = "";
	private String facebook = "";
	private String loginAccountId = "";
	private String mobile = "";
	private String nickName = "";
	private String openfireAddress = "";
	private String sessionId = "";
	private String userName = "";
	private String xmppAddress = "";
	private String xmppPassword = "";
	
	public String getAccountType() {
		return accountType;
	}

	public List<String> getDeviceList() {
		// Returns the stored list itself, not a copy, so a caller that adds or removes entries
		// changes this object's device list.
		return deviceList;
	}

	public String getEmail() {
		return email;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getLoginAccountId() {
		return loginAccountId;
	}

	public String getMobile() {
		return mobile;
	}

	public String getNickName() {
		return nickName;
	}

	public String getOpenfireAddress() {
		return openfireAddress;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getXmppAddress() {
		return xmppAddress;
	}

	public String getXmppPassword() {
		return xmppPassword;
	}

	void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	void setDeviceList(List<String> deviceList) {
		// Stores the given reference without copying it; passing null makes getDeviceList return
		// null despite the empty-list default.
		this.deviceList = deviceList;
	}

	void setEmail(String email) {
		this.email = email;
	}

	void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	void setLoginAccountId(String loginAccountId) {
		this.loginAccountId = loginAccountId;
	}

	void setMobile(String mobile) {
		this.mobile = mobile;
	}

	void setNickName(String nickName) {
		this.nickName = nickName;
	}

	void setOpenfireAddress(String openfireAddress) {
		this.openfireAddress = openfireAddress;
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}

	void setXmppAddress(String xmppAddress) {
		this.xmppAddress = xmppAddress;
	}

	void setXmppPassword(String xmppPassword) {
		this.xmppPassword = xmppPassword;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}
	
	
}
