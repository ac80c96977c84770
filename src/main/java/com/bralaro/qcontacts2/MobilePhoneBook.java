/*
 * Reads the device contacts into Contact records and writes each contact's account id and Base64
 * public key back into its matching phone data rows. getContacts builds one Contact per phone
 * number and keeps both the raw number, used to match rows when writing, and a dash-stripped form.
 * Contact keeps its public key as encoded bytes so the record can be serialized, and rebuilds an
 * RSA key on every getPublicKey call.
 */
package com.bralaro.qcontacts2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import utils.ReusableUtil;

public class MobilePhoneBook {
	static final String TAG = "MobilePhoneBook";

	/**
	 * For each contact, updates every Data row whose NUMBER equals the contact's original-format
	 * number, setting DATA14 to the account id and DATA15 to the Base64 key. A contact without a
	 * key has both set to null. The two columns go in separate batches, so a failure between them
	 * can leave DATA14 changed and DATA15 not. Any exception ends the loop and returns false,
	 * while earlier contacts stay written.
	 */
	public static boolean writePublicKeyIntoPhoneBook(Context context,
			ArrayList<Contact> ContactListAll) {
		try {
			ContentResolver cr = context.getContentResolver();

			for (Contact contact : ContactListAll) {
				boolean hasPublicKey = contact.getPublicKey() != null;

				String publicKeyBase64Encoded = null;
				if (hasPublicKey) {
					// Rewrapping the encoded key gives back the same bytes; Base64.DEFAULT breaks
					// the text into lines.
					X509EncodedKeySpec pKey = new X509EncodedKeySpec(contact
							.getPublicKey().getEncoded());
					publicKeyBase64Encoded = Base64.encodeToString(
							pKey.getEncoded(), Base64.DEFAULT);

					ReusableUtil.Log("RAY",
							"contact._phoneNumber = " + contact._phoneNumber
									+ " has publicKey");
					ReusableUtil.Log("RAY", "publicKeyBase64Encoded = "
							+ publicKeyBase64Encoded);
				} else {
					ReusableUtil.Log("RAY",
							"contact._phoneNumber = " + contact._phoneNumber
									+ " no publicKey");
				}

				// An account id is stored only together with a key and is null otherwise.
				String account_id = null;
				if (hasPublicKey) {
					account_id = contact._accuont_id;
				}
				ArrayList<ContentProviderOperation> opsw = new ArrayList<ContentProviderOperation>();

				// account id goes into data14 of the phone row
				opsw.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								ContactsContract.CommonDataKinds.Phone.NUMBER
										+ "=?",
								new String[] { contact._phoneNumber_with_original_format })
						.withValue(ContactsContract.Data.DATA14,
								account_id).build());

				cr.applyBatch("com.android.contacts", opsw);

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// Base64 public key goes into data15 of the phone row
				ops.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								ContactsContract.CommonDataKinds.Phone.NUMBER
										+ "=?",
								new String[] { contact._phoneNumber_with_original_format })
						.withValue(
								ContactsContract.Data.DATA15,
								publicKeyBase64Encoded).build());

				cr.applyBatch("com.android.contacts", ops);
			}
			return true;
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
			return false;
		}

	}

	/**
	 * Serializable record for one phone number of a contact; _status starts at INVITE unless the
	 * four-argument constructor sets it.
	 */
	public static class Contact implements Serializable {
		static final int FRIEND = 1;
		static final int PENDING = 2;
		static final int STRANGER = 3;
		static final int INVITED = 4;
		static final int INVITED_BY_OTHERS = 5;
		static final int INVITE = 6;
		public String _displayName;
		public String _phoneNumber;
		public String _phoneNumber_with_original_format;
		public String _xmpp_account;
		public String _accuont_id;
		public int _status = INVITE;
		public String _nickName;

		/**
		 * Null until setPublicKey runs, and while it is null getPublicKey returns null.
		 */
		private byte[] publicKeyByte;

		public Contact(String displayName, String phoneNumber,
				String phoneNumber_with_original_format) {
			_displayName = displayName;
			_phoneNumber = phoneNumber;
			_phoneNumber_with_original_format = phoneNumber_with_original_format;
		}

		public Contact(String displayName, String phoneNumber,
				String phoneNumber_with_original_format, int status) {
			_displayName = displayName;
			_phoneNumber = phoneNumber;
			_phoneNumber_with_original_format = phoneNumber_with_original_format;
			_status = status;
		}

		// to solve not serializable public key issue
		public void setPublicKey(PublicKey publicKey) {
			// publicKey must be non-null, and no method clears a stored key.
			publicKeyByte = publicKey.getEncoded();

		}

		/**
		 * Decodes the stored bytes as an RSA X.509 key on each call; returns null when no bytes
		 * are stored or decoding fails, and a failure is logged.
		 */
		public PublicKey getPublicKey() {
			PublicKey publicKey = null;

			try {
				if (publicKeyByte != null) {
					KeyFactory keyFactory = KeyFactory.getInstance("RSA");
					X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(
							publicKeyByte);
					publicKey = keyFactory.generatePublic(publicKeySpec);
				}

			} catch (Exception e) {
				ReusableUtil.Log(TAG, e);
			}
			return publicKey;
		}
	}

	/**
	 * Walks every contact and, for those flagged with a phone number, queries their phone rows and
	 * adds one Contact per number, so a contact with two numbers gives two entries with the same
	 * name. Each phone cursor is closed after its pass and the outer cursor at the end.
	 */
	public static ArrayList<Contact> getContacts(Context context) {
		ArrayList<Contact> phoneNumberArray = new ArrayList<Contact>();
		ContentResolver cr = context.getContentResolver();
		Cursor cCur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		while (cCur.moveToNext()) {
			String name = cCur.getString(cCur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String id = cCur.getString(cCur
					.getColumnIndex(ContactsContract.Contacts._ID));
			// Only contacts whose flag equals 1 trigger the per-contact phone query.
			if (cCur.getInt(cCur
					.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1) {
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ "=" + id, null, null);
				while (pCur.moveToNext()) {
					String phoneNumber_with_original_format = pCur
							.getString(pCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber_with_original_format);
					phoneNumberArray
							.add(new Contact(name, normalizedPhoneNumber,
									phoneNumber_with_original_format));
				}
				pCur.close();
			}
		}
		cCur.close();
		return phoneNumberArray;
	}

	/**
	 * Removes only dashes: "555-123-4567" becomes "5551234567", while "(555) 123" stays as it is.
	 * Null input throws.
	 */
	public static String normalizePhoneNumber(String phoneNumber) {
		String result = phoneNumber;
		result = result.replace("-", "");
		return result;
	}
}
