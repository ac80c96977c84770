/*
 * Syncs the device phone book with a web service, but only after a stored consent flag in the
 * "Settings" preferences is set. onPerformSync reads the contacts, normalizes their numbers in
 * place, and sends them in batches of 100. syncPhoneBookWithServer matches each returned item to a
 * contact, filling in status, RSA public key and optional account fields. The collected contacts
 * are written back only after every batch succeeds. Progress is reported through SYNC_START,
 * SYNC_FINISHED or SYNC_ERROR broadcasts, and the last error message is kept in preferences.
 */
package com.bralaro.qcontacts2;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.bralaro.AccountInfoItem;
import com.bralaro.qcontacts2.MobilePhoneBook.Contact;
import com.bralaro.qplatform.QConfig;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.ReusableUtil;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	public static final String KEY_ALGORITHM="RSA";

	private static final String TAG = SyncAdapter.class.getSimpleName();

	/**
	 * One service client is kept per adapter and reused for every batch request.
	 */
	FingerQWS _ws = new FingerQWS();

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, final ContentProviderClient provider,
			SyncResult syncResult) {
		try{
			getContext().sendBroadcast(new Intent("SYNC_START"));
			
			Log.i("Orin", new Date().toGMTString()+":SYNC_START");

			SharedPreferences settings = getContext().getSharedPreferences("Settings", 0);
			boolean isAllowUpdateContacts = settings.getBoolean(QConfig.isAllowUpdateContacts, false);
			
			ReusableUtil.Log(TAG, "isAllowUpdateContacts = "+isAllowUpdateContacts);
			
			// Throwing here routes the refusal through the catch block, so it is reported like any
			// other failure: stored message plus SYNC_ERROR broadcast.
			if(!isAllowUpdateContacts)	throw new Exception("Please allow privacy policy first.");
			
			ArrayList<Contact> contacts = MobilePhoneBook.getContacts(getContext());
			
			convertPhoneNumber(contacts);

			ArrayList<Contact> contacts_should_be_updated = new ArrayList<Contact>();

			// sync with the server in batches of one_times_of_update contacts
			int st = 0;
			int one_times_of_update =100;
			int phone_list_size = contacts.size();
			while(st < phone_list_size){
				Integer st_index = st;
				// end_index is inclusive after the decrement; for 250 contacts the batches are
				// 0..99, 100..199 and 200..249, and with no contacts the loop never runs.
				Integer end_index = (phone_list_size < st + one_times_of_update) ? phone_list_size : st + one_times_of_update;
				end_index--;

				List<Contact> tmp_list = syncPhoneBookWithServer(contacts, st_index, end_index);
				// One rejected batch aborts the whole sync, so results gathered from earlier
				// batches are never written.
				if(tmp_list == null) throw new Exception("Phone book sync was rejected by the server.");
				contacts_should_be_updated.addAll(tmp_list);
			
			st += one_times_of_update;
	
			}
			// Reached only when every batch succeeded; with an empty phone book this receives an
			// empty list.
			MobilePhoneBook.writePublicKeyIntoPhoneBook(getContext(), contacts_should_be_updated);
			QContactUtil.updateHasPublicKeyContact(getContext(), contacts_should_be_updated);
			

			// Clearing the stored message marks the last sync as successful.
			getContext().getSharedPreferences("Settings", 0).edit().putString(QConfig.lastExceptionMsg, "").commit();
			Log.i("Orin", new Date().toGMTString()+":SYNC_FINISHED");
			
			getContext().sendBroadcast(new Intent("SYNC_FINISHED"));
			
		}catch(Exception e){
			Log.e("Orin", new Date().toGMTString()+":SYNC_ERROR");
			Log.e("Orin", new Date().toGMTString()+e.getMessage());
			// getMessage() can be null; the preference then holds null, while the broadcast extra
			// below becomes the text "null" through string concatenation.
			getContext().getSharedPreferences("Settings", 0).edit().putString(QConfig.lastExceptionMsg, e.getMessage()).commit();
			
			Intent intent = new Intent("SYNC_ERROR");
			intent.putExtra("Exception", ""+e.getMessage());
			getContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Strips dashes and spaces, drops a leading "+", and replaces a leading "0" with the country
	 * code; with code "44", "07700 900-123" becomes "447700900123" and "+44 20" becomes "4420".
	 */
	private void convertPhoneNumber(ArrayList<Contact> contacts ){
		String countryZipCode = QContactUtil.GetCountryZipCode(getContext());
		for(Contact contact : contacts){
			contact._phoneNumber = contact._phoneNumber.replace("-", "");
			contact._phoneNumber = contact._phoneNumber.replace(" ", "");
			if(contact._phoneNumber.startsWith("+")){
				contact._phoneNumber = contact._phoneNumber.substring(1);
			}else if(contact._phoneNumber.startsWith("0")){
				contact._phoneNumber = contact._phoneNumber.substring(1);
				contact._phoneNumber = countryZipCode + contact._phoneNumber;
			}
		}
	}

	/**
	 * Sends contacts st..end (inclusive) as one comma-joined string and returns the contacts the
	 * server reported on, or null when the status code is not "0".
	 */
	private ArrayList<Contact> syncPhoneBookWithServer(ArrayList<Contact> contacts, int st, int end){
		StringBuilder phone_list_builder = new StringBuilder();
		for(int i = st; i <= end; i++){
			phone_list_builder.append(contacts.get(i)._phoneNumber+",");
			ReusableUtil.Log("Tavi", "contacts.get("+i+")._phoneNumber = "+contacts.get(i)._phoneNumber);
		}
			
		// Removes the trailing comma; the caller always passes at least one contact, so the
		// builder is never empty here.
		String phone_list = phone_list_builder.substring(0, phone_list_builder.length()-1);
		// The logged-in account, read where QAccountManager keeps it (its handlers need a Looper the sync thread lacks).
		HashMap<String, Object> retJMap = _ws.syncMobilePhoneBook(getContext().getSharedPreferences("Settings", 0).getString(AccountInfoItem.login_account_id.name(), ""), phone_list); 
		if(!(retJMap.get("status_code").toString().equals("0"))){
			return null;
		}

        // items: "phone,publicKey,status[,xmppAccount[,nickName[,accountId]]]" separated by ';'
        String[] items = retJMap.get("items").toString().trim().replaceAll("\\r?\\n", "").split(";");
        final String beginPubKey = "-----BEGIN PUBLIC KEY-----";
        final String endPubKey = "-----END PUBLIC KEY-----";
        final String regEx = "(" + beginPubKey + ")(.*)(" + endPubKey + ")";
        // Line breaks were removed above, so a PEM block that spanned lines now sits on one line
        // and ".*" without DOTALL can capture the whole base64 body as group 2.
        Pattern pattern = Pattern.compile(regEx);
        String publicKey_by_base64 = null;
        Matcher matcher = null;
        ArrayList<Contact> contacts_should_be_updated = new ArrayList<Contact>();
        for(String isValidContactStr : items){
        		if(isValidContactStr.isEmpty()) continue;
        		String[] contactStrList = isValidContactStr.split(",");
        		
        		// Each non-empty item needs at least two comma-separated fields; a shorter one
        		// throws outside the inner try and ends the whole sync.
        		publicKey_by_base64 = contactStrList[1];
        		String publicKey = null;
        		if (!publicKey_by_base64.isEmpty()) {
        					matcher = pattern.matcher(publicKey_by_base64);
        					if (matcher.find()) {
        						publicKey = matcher.group(2);
        					}
        		}
        		// Only the first contact with an equal normalized number is updated, because of
        		// the break; duplicates of that number are left unchanged.
        		for(Contact contact : contacts){
                			if(contact._phoneNumber.equals(contactStrList[0])){
        						// A bad status number or undecodable key is only logged; the
        						// contact is still added, keeping whatever fields were set before
        						// the failure.
        						try{
        								contact._status = Integer.parseInt(contactStrList[2].toString());
        								if (publicKey != null) {
        									contact.setPublicKey(convertToPublicKey(publicKey));
        								}
        								if (contactStrList.length >= 4) {
        									contact._xmpp_account = contactStrList[3];
        								}
        								if (contactStrList.length >= 5) {
        									contact._nickName = contactStrList[4];
        								}
        								if (contactStrList.length >= 6) {
        									contact._accuont_id = contactStrList[5];
        								}
        						}catch(Exception e){
        							Log.e("Orin", "contact = "+contactStrList);
        							Log.e("Orin", e.getMessage(),e);
        						}
        						contacts_should_be_updated.add(contact);
        						break;
        					}
        		}
        }
        return contacts_should_be_updated;
	}
	
	
    /**
     * Base64-decodes an X.509 SubjectPublicKeyInfo body and builds an RSA key from it; malformed
     * input throws to the caller.
     */
    public static PublicKey convertToPublicKey(String publicStr) throws Exception {
    	byte[] keyBytes = Base64Utils.decode(publicStr);
	    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
	    KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
	    PublicKey publicK = keyFactory.generatePublic(x509KeySpec);
	    return publicK;
    }
}
