/*
 * One name per AccountInfo string or list field; the public key has none.
 */
package com.bralaro;

public enum AccountInfoItem {
	login_account_id, session_id, user_name, openfire_address, XMPP_address, XMPP_password, email, mobile, facebook, account_type, device_list, nick_name
}
