/*
 * Keeps in-app billing data in one process-wide singleton. SKU, title and description strings sit
 * in separate lists, purchases are paired index for index with their purchased flags, and the
 * billing helper is stored alongside them. Callers fill it through the add and set methods, read
 * arrays or indexed entries back, and reset everything with clear.
 */
package com.bralaro.software.utility.billing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IabDataHolder {
	
	
	private List<String> skuList = new ArrayList<String>();;
	private List<String> titleList = new ArrayList<String>();;
	private List<String> descList = new ArrayList<String>();;
	private List<Boolean> purchasedList = new ArrayList<Boolean>();;
	private List<Purchase> products = new ArrayList<Purchase>();
	private IabHelper iabHelper;
	public static final int QBIO_TYPE_FACIAL = 2;
	public static final int QBIO_TYPE_VOICE = 4;
	
	
	/**
	 * Appends rather than replaces, so a second call without clear keeps the earlier SKUs as well.
	 */
	public void setSkuData(String[] list){
		for(int i=0; i < list.length; i++){
			skuList.add(list[i]);
		}
	}
	
	/**
	 * Copies into a new array sized to the list, so changing the returned array leaves the list
	 * untouched.
	 */
	public String[] getSkuList(){
		return skuList.toArray(new String[skuList.size()]);
	}
	
	public void addTitleData(String data){
		titleList.add(data);
	}
	
	public String[] getTitleList(){
		return titleList.toArray(new String[titleList.size()]);
	}
	
	public void addDescData(String data){
		descList.add(data);
	}
	
	
	public String[] getDescList(){
		return descList.toArray(new String[descList.size()]);
	}
	
	/**
	 * Adds to both lists in one step. This keeps products and purchasedList the same length, so an
	 * index used with getPurchaseStatus matches the same index in isPurchased.
	 */
	public void addPurchaseStatus(Purchase p, boolean status){
		products.add(p);
		purchasedList.add(Boolean.valueOf(status));
	}
	
	public Purchase getPurchaseStatus(int index){
		return products.get(index);
	}
	
	public boolean isPurchased(int index){
		return purchasedList.get(index).booleanValue();
	}
	
	public void setIabHelper(IabHelper helper){
		iabHelper = helper;
	}
	
	public IabHelper getIabHelper(){
		return iabHelper;
	}
	
	/**
	 * Only QBIO_TYPE_FACIAL gets a calendar set to a constant date. Any other type,
	 * QBIO_TYPE_VOICE included, gets null.
	 */
	public Calendar getBiometricServiceStatus(int type){
		Calendar target = Calendar.getInstance();
		if(QBIO_TYPE_FACIAL == type){
			target.set(2014, 7, 31);
		}else{
			target = null;
		}
		
		return target;
	}
	
	public boolean verifyPayload(Purchase purchase){
		purchase.getDeveloperPayload();
		
		return true;
	}

	private IabDataHolder(){
		
	}
	
	/**
	 * Empties every list and then disposes the stored helper, so setIabHelper must have been
	 * called before this.
	 */
	public void clear(){
		skuList.clear();
		titleList.clear();
		descList.clear();
		purchasedList.clear();
		products.clear();
		iabHelper.dispose();
	}
	
	/**
	 * Created eagerly at class load, and the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final IabDataHolder holder = new IabDataHolder();
	public static IabDataHolder getInstance(){
		return holder;
	}
}
