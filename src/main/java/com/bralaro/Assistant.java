package com.bralaro;

import android.content.Context;

import java.security.Key;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Process-wide facade that hands its work to BiometricsDeviceManager, SocialNetwork, FQECrypto and
 * CryptoFactory.
 */
public class Assistant {
	private static Assistant instance;
	private SocialNetwork socialNetwork;
	private Context context;
	private ServiceClient serviceClient;
	private FQECrypto fqeCrypto;
	
	/**
	 *  <b>Get the only instance of Assistant.</b>
	 *  
	 * @param context The context with which Assistant is executed
	 * @return The Assistant instance
	 */
	public static Assistant getInstance(Context context) {
		// Created lazily without synchronization. The first caller's context is kept, and later
		// calls ignore the context they pass.
		if (null == instance) {
			instance = new Assistant(context);
		}
		return instance;
	}

	private Assistant(Context context) {
		this.context = context;
		this.socialNetwork = new SocialNetwork(context);
		// The ServiceClient is taken once here. After release() a new manager gets a new client,
		// but this instance keeps the old one.
		this.serviceClient = BiometricsDeviceManager.getInstance(context).getServiceClient();
		this.fqeCrypto = new FQECrypto(context);
	}
	
	/**
	 * <b>Assistant setup function</b>
	 * <p>
	 * Call this function before use Assistant
	 * </p>
	 * @param licenseKey The license key
	 * @return Return no error if it's successful, otherwise return error code
	 */
	public ErrorCode setup(String licenseKey) {
		return BiometricsDeviceManager.getInstance(context).setup(licenseKey);
	}
	
	/**
	 * <b>List all the available devices that can do Login, Verify and Enroll</b>
	 * 
	 * @param v List of devices.
	 * @return Return no error  if it's successful, otherwise return error code.
	 * @see Assistant#verify(BiometricsDevice...)
	 * @see Assistant#enroll(BiometricsDevice)
	 * @see Assistant#login(BiometricsDevice...)
	 * @see Assistant#setup(String)
	 */
	public ErrorCode listDevice(Vector<BiometricsDevice> v) {
		return BiometricsDeviceManager.getInstance(context).listDevice(v);
	}
	
	/**
	 * <b>Release the resources</b>
	 * @see Assistant#verify(BiometricsDevice...)
	 */
	public void release() {
		BiometricsDeviceManager.getInstance(context).shutdown();
	}
	
	/**
	 * <b>Identity verification.</b>
	 * <p>
	 * Different number of the parameters represent different verification method.
	 * Verify with one device, with several devices, or with any of the devices
	 * when none is given.
	 * </p>
	 * @param devices The devices used for verification 
	 * @return Return no error  if it's successful, otherwise return error code.
	 * @see Assistant#enroll(BiometricsDevice)
	 * @see Assistant#setup(String)
	 * @see Assistant#listDevice(Vector)
	 */
	public ErrorCode verify(BiometricsDevice... devices) {
		ErrorCode errCode = ErrorCode.NoError;
		// Null or no devices sends VerifyAny, two or more send VerifyMulti, and exactly one is
		// checked for existence before running on that device.
		if(devices == null || devices.length == 0){
			errCode = verifyAnyDevice();
		}else {
			if (devices.length > 1) {
				errCode = verifyMultiDevice(devices);

			} else {
				errCode = BiometricsDeviceManager.getInstance(context).isDeviceExisted(devices[0]);
				if (errCode == ErrorCode.NoError) {
					Variable vin = new Variable();
					// Every request starts with the command type, then the assistant command, then
					// the package name, pushed in that order.
					Variable.push(vin, CommandType.Assistant);
					Variable.push(vin, AssistantCommand.Verify);
					Variable.push(vin, context.getPackageName());
					errCode = execute(devices[0], vin);
				}
			}
		}
		return errCode;
	}
	
	private ErrorCode verifyAnyDevice() {
		Variable vin = new Variable();
		Variable.push(vin, CommandType.Assistant);
		Variable.push(vin, AssistantCommand.VerifyAny);
		Variable.push(vin, context.getPackageName());
		return execute(vin);
	}
	
	/**
	 * Runs a request not bound to any device through the service client. It checks the license
	 * first and takes the first popped value of the result as the ErrorCode. Future failures
	 * become error codes rather than exceptions.
	 */
	private ErrorCode execute(Variable vin) {
		ErrorCode errCode = ErrorCode.NoError;
		try {
			errCode = BiometricsDeviceManager.getInstance(context).getLicenseStatus();
			if (errCode == ErrorCode.NoError) {
				Future<Variable> future = RequestFactory.queueRequest(serviceClient, vin, RequestProtocol.Remote,
						serviceClient, BiometricsDeviceType.None, DeviceModel.None);
				Variable vout = future.get();
				errCode = (ErrorCode) Variable.pop(vout);
			}
		} catch (InterruptedException e) {
			errCode = ErrorCode.InterruptedException;
		} catch (ExecutionException e) {
			errCode = ErrorCode.ExecutionException;
		}
		return errCode;
	}
	
	private ErrorCode verifyMultiDevice(BiometricsDevice ... devices){
		Variable vin = new Variable();
		Variable.push(vin, CommandType.Assistant);
		Variable.push(vin, AssistantCommand.VerifyMulti);
		Variable.push(vin, context.getPackageName());
		// The device count comes before one type/model/serial triple per device; two devices push
		// 2 followed by six values.
		Variable.push(vin, devices.length);
		for(BiometricsDevice device : devices){
			Variable.push(vin, device.getDeviceType());
			Variable.push(vin, device.getDeviceModel());
			Variable.push(vin, device.getSerialNumber());
		}
		return execute(vin);
	}
	
	private ErrorCode loginAnyDevices(){
		Variable vin = new Variable();
		Variable.push(vin, CommandType.Assistant);
		Variable.push(vin, AssistantCommand.LoginAny);
		Variable.push(vin, context.getPackageName());
		return execute(vin);
	}
	
	/**
	 * <b>Enroll to BralaRo device.</b>
	 * <p>
	 * In order to utilize the functionality of {@link Assistant#login(BiometricsDevice...)} and {@link Assistant#verify(BiometricsDevice...)},
	 * users need to be enrolled. Passcode devices are not supported.
	 * 
	 * </p>
	 * @param device The device to be enrolled
	 * @return Return no error  if it's successful, otherwise return error code.
	 * @see Assistant#setup(String)
	 * @see Assistant#login(BiometricsDevice...)
	 * @see Assistant#verify(BiometricsDevice...)
	 */
	public ErrorCode enroll(final BiometricsDevice device) {
		ErrorCode errCode = BiometricsDeviceManager.getInstance(context).isDeviceExisted(device);
		if(errCode == ErrorCode.NoError){
			// This runs after the existence check, so a passcode device that is missing reports
			// DeviceNotExist, not NoSupport.
			if(device.getDeviceType() == BiometricsDeviceType.Passcode){
				return ErrorCode.NoSupport;
			}
			Variable vin = new Variable();
			Variable.push(vin, CommandType.Assistant);
			Variable.push(vin, AssistantCommand.Enroll);
			Variable.push(vin, context.getPackageName());
			errCode = execute(device,vin);
		}
		return errCode;
	}

	/**
	 * BiometricsDevice.execute checks the license and the device's presence itself and always
	 * yields an ErrorCode first.
	 */
	private ErrorCode execute(BiometricsDevice device, Variable vin) {
		ErrorCode errCode;
		try {
			Future<Variable> future = device.execute(vin);
			Variable vout = future.get();
			errCode = (ErrorCode) Variable.pop(vout);
		} catch (InterruptedException e) {
			errCode = ErrorCode.InterruptedException;
		} catch (ExecutionException e) {
			errCode = ErrorCode.ExecutionException;
		}
		return errCode;
	}
	
	/**
	 * <b>Enable users to login with fingerprint scanners</b>
	 * <p>
	 * Login with the given device, or with any of the devices when none or several are given.
	 * </p>
	 * @param devices The devices used for login
	 * @return Return no error when it's successful, otherwise return the error code.
	 * @see Assistant#setup(String)
	 * @see Assistant#enroll(BiometricsDevice)
	 */
	public ErrorCode login(BiometricsDevice ... devices) {
		ErrorCode errCode= ErrorCode.NoError;
		// Unlike verify, two or more devices also fall back to LoginAny.
		if(devices == null || devices.length != 1){
			errCode = loginAnyDevices();
		}else{
			errCode = BiometricsDeviceManager.getInstance(context).isDeviceExisted(devices[0]);
			if(errCode == ErrorCode.NoError){
				Variable vin = new Variable();
				Variable.push(vin, CommandType.Assistant);
				Variable.push(vin, AssistantCommand.Login);
				Variable.push(vin, context.getPackageName());
				errCode = execute(devices[0], vin);
			}
		}
		return errCode;
	}

	/**
	 * <b>Get login account information.</b>
	 * @param accountInfo Save the account information.
	 * @return Return no error when it's successful, otherwise return the error code.
	 * @see Assistant#login(BiometricsDevice...)
	 */
	public ErrorCode getAccountInfo(AccountInfo accountInfo){
		return socialNetwork.getAccountInfo(accountInfo);
	}

	/**
	 * <b>Logout from the BralaRo platform</b>
	 * @see Assistant#getAccountInfo(AccountInfo)
	 */
	public void logout(){
		socialNetwork.logout();
	}
	
	/**
	 * <b>Encrypt data with the given key.</b>
	 * <p>
	 * Return the encrypted data to the listener.
	 * </p>
	 * @param device The device to do the encryption
	 * @param publicKey The key that will be used to do the encryption
	 * @param plainText The plain text to encrypt
	 * @param listener Return the encrypted data
	 * @return The pending result of the encryption.
	 * @see Assistant#decrypt(BiometricsDevice, Key, byte[], CryptoListener)
	 */
	public Future<Variable> encrypt(BiometricsDevice device,Key publicKey, byte[] plainText,CryptoListener listener){
		// Always uses software crypto; the device is only passed on to the factory.
		return CryptoFactory.createCrypto(context, CryptoType.Software,device).encrypt(publicKey,plainText,listener);
	}
	
	/**
	 *  <b>Encrypt data without a caller-supplied key.</b>
	 * <p>
	 * Return the encrypted data to the listener.
	 * </p>
	 * @param device The device to do the encryption
	 * @param plainText The plain text to encrypt
	 * @param listener Return the encrypted data
	 * @return The pending result of the encryption.
	 * @see Assistant#decrypt(BiometricsDevice, byte[], CryptoListener)
	 */
	public Future<Variable> encrypt(BiometricsDevice device,byte[] plainText,CryptoListener listener){
		return CryptoFactory.createCrypto(context, CryptoType.Software,device).encrypt(plainText,listener);
	}
	
	/**
	 * <b>Decrypt data with the given key</b>
	 * <p>
	 * User can get the plain text data by implementing  {@link IListener}.
	 * </p>
	 * @param device The BiometricsDevice that used to do decryption
	 * @param privateKey The key used for decryption
	 * @param cipherText The cipher text to be decrypted
	 * @param listener Return the decrypted data
	 * @return The pending result of the decryption.
	 * @see Assistant#encrypt(BiometricsDevice, Key, byte[], CryptoListener)
	 */
	public Future<Variable> decrypt(BiometricsDevice device,Key privateKey, byte[] cipherText,CryptoListener listener){
		return CryptoFactory.createCrypto(context, CryptoType.Software,device).decrypt(privateKey,cipherText,listener);
	}
	
	/**
	 * <b>Decrypt data without a caller-supplied key</b>
	 * <p>
	 * It's a reverse operation to encrypt data.
	 * User can get the plain text data by implementing  {@link IListener}.
	 * </p>
	 * @param device The BiometricsDevice that used to do decryption
	 * @param cipherText The cipher text to be decrypted
	 * @param listener Return the decrypted data
	 * @return The pending result of the decryption.
	 * @see Assistant#encrypt(BiometricsDevice, byte[], CryptoListener)
	 */
	public Future<Variable> decrypt(BiometricsDevice device,byte[] cipherText,CryptoListener listener){
		return CryptoFactory.createCrypto(context, CryptoType.Software,device).decrypt(cipherText,listener);
	}
	
	/**
	 * <b>Get the login status</b>
	 * @return Return true when user has logged in, otherwise false
	 * @see Assistant#login(BiometricsDevice... devices)
	 */
	public boolean isLogin(){
		return socialNetwork.isLogin();
	}
	
	/**
	 * <b>Return error code of viewing a FQE encrypted file.</b>
	 * <p>
	 * Decrypt the FQE file and send its name and content to the viewer.
	 * Files larger than 5 MB are rejected.
	 * </p>
	 * @param filePath The path of the FQE file
	 * @return Return no error when it's successful, otherwise return the error code.
	 */
	public ErrorCode viewEncryptFqeFile(String filePath){
		// Checks run in order: license, login, manifest, size. Each failure returns before the
		// file body is decrypted.
		ErrorCode errCode = serviceClient.getLicenseStatus();
		if(errCode != ErrorCode.NoError){
			return errCode;
		}
		if (!isLogin()) {
			return ErrorCode.NoLogin;
		}
		
		// NoError unless the manifest decryption reports an error through onError.
		AssistantManifestListener manlisten = new AssistantManifestListener() {
		};
		Manifest man = fqeCrypto.decryptFqeManifest(filePath, manlisten);
		errCode = manlisten.getErrorCode();
		if(errCode != ErrorCode.NoError){
			return errCode;
		}
		// 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size is accepted.
		long FILESIZE_LIMIT = 5 * 1024 * 1024;
		long filesize = man.getFilesize();
		if (filesize > FILESIZE_LIMIT) {
			return ErrorCode.FileTooLarge;
		}

		// Starts empty and grows with every chunk, so the whole decrypted content sits in memory
		// before it is sent to the viewer.
		final ByteArrayBuffer mReadBuffer = new ByteArrayBuffer(0);
		FQEReadListener readListener = new FQEReadListener() {
			@Override
			public void read(byte[] b) {
				mReadBuffer.append(b, 0, b.length);
			}
		};
		Future<Variable> future = fqeCrypto.decryptFqeFile(filePath, readListener);
		try {
			// The decryption future yields an FqeError, which is translated into an ErrorCode.
			FQEListener.FqeError fqeError = (FQEListener.FqeError) Variable.pop(future
					.get());
			errCode = Util.ConverErrorCode(fqeError);
			if(errCode != ErrorCode.NoError){
				return errCode;
			}
			Variable vin = new Variable();
			Variable.push(vin, CommandType.Assistant);
			Variable.push(vin, AssistantCommand.ViewFQEFile);
			Variable.push(vin, man.getFilename());
			Variable.push(vin, mReadBuffer.toByteArray());
			errCode = execute(vin);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			errCode = ErrorCode.InterruptedException;
		} catch (ExecutionException e1) {
			e1.printStackTrace();
			errCode = ErrorCode.ExecutionException;
		}
		return errCode;
	}
}
