/*
 * Holds one contact or message record, Serializable and cloneable, with a name, phone numbers,
 * message texts, a photo URI and hide/SMS flags. setNumber fills two parallel lists from one
 * input: numbers without spaces and plus signs, and numbers simplified by CallManager. clone is
 * shallow, so a copy shares both number lists with the original.
 */
package com.bralaro.manager;

import java.io.Serializable;
import java.util.ArrayList;

class Person implements Serializable, Cloneable {
	private long date = 0;
	private boolean isHide = false;
	private boolean isSendSMS = false;
	private String msg = "";
	private String name = "";
	private ArrayList<String> number = new ArrayList<String>();
	private ArrayList<String> simpleNumber = new ArrayList<String>();
	private String photoUri;
	private String sender = "";
	private String notifityMsg = "";

	public Person() {
	}

	public long getDate() {
		return date;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Falls back to the first number when the name is null or empty; if no number was set either,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public String getName() {
		return (name != null && name.isEmpty() == false) ? name : getNumber()
				.get(0);
	}

	public ArrayList<String> getNumber() {
		return number;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public boolean isHide() {
		return isHide;
	}

	public boolean isSendSMS() {
		return isSendSMS;
	}

	public void setHide(boolean isHide) {
		this.isHide = isHide;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Both lists are cleared and refilled in place, so a list obtained earlier from getNumber or
	 * getSimpleNumber shows the new contents. Each stored number has spaces and plus signs
	 * removed, for example "+886 912 345" becomes "886912345". The simplified list is built from
	 * the raw input, not from the stripped values.
	 */
	public void setNumber(ArrayList<String> number) {
		this.number.clear();
		for (int i = 0; i < number.size(); i++) {
			String newNumber = number.get(i).replaceAll("[ ]", "")
					.replaceAll("[+]", "");
			this.number.add(newNumber);
		}
		setSimpleNumber(number);
	}

	private void setSimpleNumber(ArrayList<String> number) {
		simpleNumber.clear();
		for (String str : number) {
			String sNumber = CallManager.convertSimplifyNumber(str);
			simpleNumber.add(sNumber);
		}
	}

	public ArrayList<String> getSimpleNumber() {
		return simpleNumber;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public void setSendSMS(boolean isSendSMS) {
		this.isSendSMS = isSendSMS;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getNotifityMsg() {
		return notifityMsg;
	}

	public void setNotifityMsg(String notifityMsg) {
		this.notifityMsg = notifityMsg;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone and the original share the same ArrayList
	 * objects, and setNumber on either one changes both.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
