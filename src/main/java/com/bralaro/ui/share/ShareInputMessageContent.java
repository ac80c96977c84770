/*
 * A fragment for writing a share message for one external app, whose ResolveInfo is set in info,
 * with an optional file attachment picked through SelectFileBrowser. OnFinished expands the picked
 * paths into files and shows the first one as the attachment preview. Send creates an
 * InviteAndShare observer registered with BroadcastReceiveHandler, then asks the web service for a
 * share record and the receiver's public key. When that result arrives, it uploads the encrypted
 * first file if there is one, then sends the message plus the activation link to the target app.
 * The observer is unregistered in onPause and registered again in onResume.
 */
package com.bralaro.ui.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qcontacts2.Base64Utils;
import com.bralaro.qcontacts2.SyncAdapter;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.bralaro.ui.component.IBrowserItemCallBack;
import com.bralaro.webservcie.ServiceCaller;
import com.elrevia.software.patterns.Observer;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import utils.ReusableUtil;

public class ShareInputMessageContent extends Fragment implements IBrowserItemCallBack {
	private FragmentActivity activity;
	private List<String> ItemsList = new ArrayList<String>();
	private List<String> FilesList = new ArrayList<String>();
	/**
	 * Must be set before the view is created to show the app icon and label; send does nothing
	 * while it is null.
	 */
	public ResolveInfo info;
	private View thisview;
	private InviteAndShare inviteFriend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		thisview = inflater.inflate(R.layout.share_input_message_content, container, false);

		ImageView app_img = (ImageView)thisview.findViewById(R.share_input_message_content.selected_app_icon);			
		TextView app_name = (TextView)thisview.findViewById(R.share_input_message_content.selected_app_name);
		if (info != null){
			app_img.setImageDrawable(info.loadIcon(activity.getPackageManager()));
			app_name.setText(info.loadLabel(activity.getPackageManager()));
		}
		ButtonEventBinding();
		return thisview;
	}
	@Override
	public void onPause() {
		// While paused, the current observer stops getting web service results; onResume registers
		// it again.
		if (inviteFriend != null)
			BroadcastReceiveHandler.getInstance().unregister(inviteFriend);
		super.onPause();
	}
	@Override
	public void onResume() {
		if (inviteFriend != null)
			BroadcastReceiveHandler.getInstance().register(inviteFriend);
		super.onResume();
	}
	public void ButtonEventBinding(){
		 Button btn_cancel = (Button)thisview.findViewById(R.share_input_message_content.button_cancel);
		 Button btn_send = (Button)thisview.findViewById(R.share_input_message_content.button_send);
		 ImageView btn_attachment = (ImageView)thisview.findViewById(R.share_input_message_content.btn_attachment);
		 ImageView btn_attachment2 = (ImageView)thisview.findViewById(R.share_input_message_content.btn_attachment2);
		 ImageView btn_delete_attachment = (ImageView)thisview.findViewById(R.share_input_message_content.btn_delete_attachment);

		 btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager mFragmentManager = activity.getSupportFragmentManager();	
					mFragmentManager.popBackStackImmediate();
				}
			});
		 
		 btn_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (info != null){
						//Get input text.
						EditText edit = (EditText)thisview.findViewById(R.share_input_message_content.text_share_message);
						String Message = edit.getText().toString();
						// The previous observer is unregistered before it is replaced, so an
						// earlier share no longer reacts to results.
						if (inviteFriend != null)
							BroadcastReceiveHandler.getInstance().unregister(inviteFriend);
						inviteFriend = new InviteAndShare(activity);
						String filepath="";
						// Only the first expanded file is shared, and its size is checked against
						// FILE_SIZE_LIMIT in bytes. When over the limit, the new observer is
						// created but never registered or invited.
						if (FilesList.size()>0){
							filepath = FilesList.get(0);
							File file = new File(filepath);
							if (file.length()>InviteAndShare.FILE_SIZE_LIMIT){
								ReusableUtil.showMsgDialog(activity, "The file limit is 2MB.");
								return;
							}
						}
						// Registration comes before invite so the service result broadcast is
						// observed.
						BroadcastReceiveHandler.getInstance().register(inviteFriend);
						inviteFriend.invite(info, Message, filepath);
					}
				}
			});
		 
		 btn_attachment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing this fragment as the callback routes the picked paths into
					// OnFinished below.
					SelectFileBrowser browser = new SelectFileBrowser(ShareInputMessageContent.this);
					browser.show(getFragmentManager(), null);
				}
			});
		 
		 btn_attachment2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectFileBrowser browser = new SelectFileBrowser(ShareInputMessageContent.this);
					browser.show(getFragmentManager(), null);
				}
			});
		 
		 btn_delete_attachment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets the attachment, so a later send passes an empty filepath and shares
					// text only.
					ItemsList = new ArrayList<String>();
					FilesList = new ArrayList<String>();
					TextView attachment_name = (TextView)thisview.findViewById(R.share_input_message_content.selected_attachment_name);
					attachment_name.setText("");
					RelativeLayout not_selected = (RelativeLayout)thisview.findViewById(R.share_input_message_content.no_attachment_layout);
					RelativeLayout selected = (RelativeLayout)thisview.findViewById(R.share_input_message_content.selected_attachment_layout);
					not_selected.setVisibility(View.VISIBLE);
					selected.setVisibility(View.GONE);
				}
			});
	}
	/**
	 * Flattens paths into file paths. In each directory, its own files come first in listing
	 * order, then the files of its subdirectories, gathered in one recursive call. For example,
	 * ["/a"] with /a/x and /a/b/y gives [/a/x, /a/b/y].
	 */
	public static List<String> ListFiles(List<String> content)
	{
		List<String> strFiles = new ArrayList<String>();

	        //List all files, recursing into directories.
	        for (String path : content){
	        	File files = new File(path); 
	        	if (files.isDirectory()){
	        		File[] _files = files.listFiles();
	        		List<String> tmpDir = new ArrayList<String>();
	        		for(File file : _files)
			        {
			        	if (file.isDirectory())
			        		tmpDir.add(file.getAbsolutePath());
			        	else if (file.isFile()){
			        		strFiles.add(file.getAbsolutePath());
			        	}
			        	
			        }
	        		if (tmpDir.size() > 0)
	        			strFiles.addAll(ListFiles(tmpDir));
	        	}
	        	else if (files.isFile())
	        		strFiles.add(path);
	        }
	    return strFiles;
	}

	 /**
	  * Walks depth-first in listing order, inserting each subdirectory's files where that
	  * subdirectory appears. A directory whose listing is null adds nothing; a plain file path
	  * returns just itself.
	  */
	 public static List<String> getDirectoryFile(String path)
	 {
		 List<String> Totoal = new ArrayList<String>();
		 File file = new File(path);
		 if (file != null)
		 {	 
			 if (file.isDirectory())
		 	 {
			     File files[] = file.listFiles();
				 if (files != null) {
					  for (File tmp : files)
				      {
				          if (tmp.isFile())
				             Totoal.add(tmp.getAbsolutePath());
				          else if (tmp.isDirectory())
				        	  Totoal.addAll(getDirectoryFile(tmp.getAbsolutePath()));
				      }
					  
				 }
		     }
		     else if (file.isFile())
		     {
		    	 Totoal.add(file.getAbsolutePath());
		     }
		 }       
    return Totoal;    
}
	@Override
	public void OnItemClick(boolean IsDirectory, String ItemPath, String ItemName) {}
	@Override
	public void OnCheckBoxChange(boolean IsChecked, String ItemPath, String ItemName) {}
	@Override
	public void OnFinished(List<String> SelectedFiles) {
		// An empty or null selection leaves the current attachment unchanged.
		if (SelectedFiles == null || SelectedFiles.size() == 0)
			return;
		ItemsList = SelectedFiles;
		FilesList = new ArrayList<String>();
		String AttachmentName = "";
		boolean IsImage = false;
		String path="";
		// Every picked path is expanded, but only the first resulting file gives the name and
		// preview. If no files result, the name is empty yet the selected layout is still shown.
		if (ItemsList != null){
			for (String item : ItemsList)
				FilesList.addAll(getDirectoryFile(item));
			if (FilesList.size() > 0){
				path = FilesList.get(0);
				File file = new File(path);
				AttachmentName = file.getName();
				IsImage = isImage(FilesList.get(0));
			}
		}
		
		ImageView attachment_img = (ImageView)thisview.findViewById(R.share_input_message_content.selected_attachment_image);
		// The default icon is set first so that an earlier image preview does not remain when the
		// new file is not an image.
		attachment_img.setImageResource(R.drawable.share_file_selest_ic);
		if (IsImage)
			attachment_img.setImageBitmap(BitmapFactory.decodeFile(path));
			
		TextView attachment_name = (TextView)thisview.findViewById(R.share_input_message_content.selected_attachment_name);
		attachment_name.setText(AttachmentName);
		RelativeLayout not_selected = (RelativeLayout)thisview.findViewById(R.share_input_message_content.no_attachment_layout);
		RelativeLayout selected = (RelativeLayout)thisview.findViewById(R.share_input_message_content.selected_attachment_layout);
		not_selected.setVisibility(View.GONE);
		selected.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Example: "/sdcard/a.png" gives extension "png", MIME type "image/png", prefix "image", so
	 * true. With no extension or no known MIME type, the result is false.
	 */
	public static boolean isImage(String FilePath) {
	    boolean IsImage = false;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(FilePath);
	    if(!TextUtils.isEmpty(extension)) {
	        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	        if(!TextUtils.isEmpty(type)) {
	            String[] typePrefix = type.split("/");
	            if(typePrefix[0].equalsIgnoreCase("image"))
	            IsImage = true;
	        }
	    }
	    return IsImage;
	}
	public class InviteAndShare implements Observer{
		 /**
		  * 2,000,000 bytes; compared against File.length().
		  */
		 private static final long FILE_SIZE_LIMIT = 2000000; //Byte
		 private String senderID = "";
		 private String receiverID = "";
		 private String shareID = "";
		 private String platform = "android";
		 private String file_id;
		 private String selectedfile = "";
		 private String message = "";
		 private String activatelink = "";
		 private String packagename = "";
		 private String activityname = "";
		 private Context context;
		 private QAccountManager AccountManager;
		 private Key senderPublickey;
		 private Key receiverPublickey;
		/**
		 * The sender's account id and public key are read once here; clear() leaves them
		 * untouched.
		 */
		public InviteAndShare(Context context){
			this.context = context;
			AccountManager = QAccountManager.getInstance(this.context);
			senderID = AccountManager.getLoginAccountId();
			senderPublickey = AccountManager.getPublicKey();
		}
		@Override
		public void update(Object arg0) {
			Intent intent = (Intent)arg0;
			if (intent.getAction().equals("ACTION_WEB_SERVICE_RESULT")){
				Map<String, Object> map = ServiceCaller.getResult(intent);
				if (ServiceCaller.getInstance().isSuccess(map)) {
					if (map.get(ServiceCaller.methodName).equals("get_encrypt_and_share_publickey")){
						shareID = map.get("share_id").toString();			
						activatelink = map.get("activate_link").toString();		
						receiverID = map.get("receiver_account_id").toString();
						String header = "-----BEGIN PUBLIC KEY-----";
						String footer = "-----END PUBLIC KEY-----";
						// The PEM marker lines are stripped, leaving the base64 key body for
						// convertToPublicKey.
						String receiverPublicKey = map.get("public_key").toString().replace(header, "").replace(footer, "").trim();
						try {
							// If conversion throws, the trace is printed and the flow continues
							// with receiverPublickey still null from clear().
							receiverPublickey = SyncAdapter.convertToPublicKey(receiverPublicKey);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					if (selectedfile != null && selectedfile != ""){
							try {
								upload_encrypt_and_share_file(selectedfile, true);
							} catch (Exception e) {
								e.printStackTrace();
								// After a failed upload, the dialog is shown and no intent is sent
								// for this share.
								ReusableUtil.showMsgDialog(activity, "Failed to share the file.");
							}
						}
						else
							send_intent(message);
					}else if (map.get(ServiceCaller.methodName).equals("upload_encrypt_and_share_file")){
						file_id = map.get("file_id").toString();
						send_intent(message);
					}
				}
			}	
		}
		/**
		 * clear() first drops state from any earlier share. The target package and activity are
		 * kept for send_intent, and the message text is also sent to the service.
		 */
		public void invite(ResolveInfo info ,String message_content, String upload_file){
			clear();
			packagename = info.activityInfo.packageName;
			activityname = info.activityInfo.name;
			message = message_content;
			selectedfile = upload_file;
			//Get receiver publickey.
			get_encrypt_and_share_publickey(message_content);	
		}
		private void get_encrypt_and_share_publickey(String message_content){
			ServiceCaller.getInstance().get_encrypt_and_share_publickey(
					context, 
					senderID, 
					message_content, 
					platform);
		}
		/**
		 * With encrypt true, the payload is the hybrid ciphertext and the status is "1"; otherwise
		 * it is a plain base64 encoding of the file and the status is "0". If the file does not
		 * exist, nothing is uploaded, so no upload result and no intent follow.
		 */
		private void upload_encrypt_and_share_file(String path, boolean encrypt) throws Exception{
			File file = new File(path);
			if (file.exists()){
				String file_content="";
				String encrypt_status = "0"; //0 for no encrypt, 1 for encrypt
				if (encrypt){
					encrypt_status = "1"; // 1:encrypt 
					file_content = QChatEncryptMethod(file, senderPublickey, receiverPublickey);
				}
				else{
					file_content = Base64Utils.encodeFile(path);
				}
				ServiceCaller.getInstance().upload_encrypt_and_share_file
					(
					context, 
					senderID, 
					shareID, 
					"0", 
					file.getName(), 
					file_content, 
					encrypt_status, 
					"0", 
					"0",
					"0"
					);
			}
			
		}
		private void send_intent(String msg) {
			// With message "Hi" and resource text T, the result is "Hi" + T + " " + activatelink;
			// the user's text comes first, with no separator before T.
			String changeMsg = getString(R.string.share_input_message_text_message_with_link);
			changeMsg = changeMsg + " %s";
			changeMsg= msg + String.format(changeMsg,activatelink);
			ReusableUtil.sendTextToExternalApp(getActivity(), changeMsg, packagename, activityname);
		}
		
		/**
		 * Reads the whole file into memory, makes a fresh 128-bit (16-byte) AES key and encrypts
		 * the file with it. The key bytes are then RSA-encrypted twice, once with the sender's
		 * public key and once with the receiver's, so each holder of the matching private key can
		 * recover it. The result joins three base64 strings, file then sender key then receiver
		 * key, with no separator.
		 */
		private String QChatEncryptMethod(File file, Key senderkey, Key receiverkey) throws Exception{
			FileInputStream reader = new FileInputStream(file);
			byte[] bfile = new byte[(int)file.length()];
			try {
				reader.read(bfile);
			} finally {
				reader.close();
			}
		
			//AES Key
			KeyGenerator genkey = KeyGenerator.getInstance("AES");
			genkey.init(128);
			SecretKey AesKey=genkey.generateKey();
			
			Cipher cipherAES = Cipher.getInstance("AES/ECB/PKCS7Padding");
			Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			
			//encrypt file with AES
			cipherAES.init(Cipher.ENCRYPT_MODE, AesKey);
			byte[] output = cipherAES.doFinal(bfile);
			
			//encrypt AESKey with PublicKey
			cipherRSA.init(Cipher.ENCRYPT_MODE, senderkey);
			byte[] encrypted_senderkey = cipherRSA.doFinal(AesKey.getEncoded());
			
			cipherRSA.init(Cipher.ENCRYPT_MODE, receiverkey);
			byte[] encrypted_receiverkey = cipherRSA.doFinal(AesKey.getEncoded());
			
			//combine text and AESKey
			int lenght=output.length + encrypted_senderkey.length + encrypted_receiverkey.length;
			byte[] bs = new byte[lenght];
			String base64file = new String(Base64Utils.encode(output));
			String base64senderkey = new String(Base64Utils.encode(encrypted_senderkey));
			String base64receiverkey = new String(Base64Utils.encode(encrypted_receiverkey));
			
		    return base64file + base64senderkey +base64receiverkey;
		}
		/**
		 * Resets only per-share fields; context, account manager, senderID and senderPublickey
		 * stay.
		 */
		private void clear(){
			receiverID = "";
			receiverPublickey = null;
			shareID = "";
			file_id = "";
			selectedfile = "";
			message = "";
			activatelink = "";
			packagename = "";
			activityname = "";
		}
	}
}
