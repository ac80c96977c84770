/*
 * Builds SocialNetwork requests as Variable queues and runs them through execute, which checks the
 * license status and then waits on a request queued by SocialNetworkFactory. Each queue holds
 * CommandType.SocialNetwork first, the SocialNetworkCommand second and any argument after. Each
 * reply starts with an ErrorCode, and callers read further values only when it is NoError.
 * getAccountInfo reuses getSecurityInfo to attach the RSA public key, while login goes through a
 * given BiometricsDevice instead of execute.
 */
package com.bralaro;

import android.content.Context;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class SocialNetwork {

    private Context context;
    /**
     * Obtained once in the constructor and handed to every request that execute queues.
     */
    private ServiceClient serviceCilent;

    public SocialNetwork(final Context context) {
        this.context = context;
        serviceCilent = BiometricsDeviceManager.getInstance(context).getServiceClient();
    }

    /**
     * Always returns a reply headed by an ErrorCode. A license status other than NoError
     * short-circuits with just that code, and an interrupt or a failed task becomes a one-element
     * reply with the matching code. Otherwise the service reply is returned as is.
     */
    private Variable execute(Variable in) {
        ErrorCode code = BiometricsDeviceManager.getInstance(context).getLicenseStatus();
        if (code != ErrorCode.NoError) {
            Variable out = new Variable();
            Variable.push(out, code);
            return out;
        } else {
            try {
                // Blocks the calling thread until the ThreadPool task finishes; exceptions thrown
                // inside the task arrive here wrapped in ExecutionException.
                return SocialNetworkFactory.queueRequest(context, in, serviceCilent).get();
            } catch (InterruptedException e) {
                Variable out = new Variable();
                Variable.push(out, ErrorCode.InterruptedException);
                return out;
            } catch (ExecutionException e) {
                Variable out = new Variable();
                Variable.push(out, ErrorCode.ExecutionException);
                return out;
            }
        }
    }

    /**
     * Fills the given AccountInfo from the service and returns the resulting ErrorCode.
     */
    ErrorCode getAccountInfo(AccountInfo result) {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.GetAccountInfo);

        Variable out = execute(in);
        ErrorCode code = Variable.pop(out);
        if (code == ErrorCode.NoError) {
            // The caller's object is filled in place; when the code is not NoError it is left
            // untouched.
            AccountInfo accountInfo = result;
            Map<AccountInfoItem, Object> map = Variable.pop(out);
            accountInfo.setAccountType(text(map.get(AccountInfoItem.account_type)));

            // Unlike the text fields, a missing device list is stored as null, and the entry is
            // cast to a raw List without checking its elements.
            accountInfo.setDeviceList((map.get(AccountInfoItem.device_list) != null) ? (List) map.get(AccountInfoItem.device_list) : null);

            accountInfo.setEmail(text(map.get(AccountInfoItem.email)));
            accountInfo.setFacebook(text(map.get(AccountInfoItem.facebook)));
            accountInfo.setLoginAccountId(text(map.get(AccountInfoItem.login_account_id)));
            accountInfo.setMobile(text(map.get(AccountInfoItem.mobile)));
            accountInfo.setNickName(text(map.get(AccountInfoItem.nick_name)));
            accountInfo.setOpenfireAddress(text(map.get(AccountInfoItem.openfire_address)));
            accountInfo.setSessionId(text(map.get(AccountInfoItem.session_id)));
            accountInfo.setUserName(text(map.get(AccountInfoItem.user_name)));
            accountInfo.setXmppAddress(text(map.get(AccountInfoItem.XMPP_address)));
            accountInfo.setXmppPassword(text(map.get(AccountInfoItem.XMPP_password)));

            // A second request fetches the public key; if it fails the key is simply not set, and
            // the returned code reflects only the account request.
            Variable publicKeyVariable = getSecurityInfo(SecurityInfo.public_key);
            if (Variable.pop(publicKeyVariable) == ErrorCode.NoError) {
                PublicKey publicKey = Variable.pop(publicKeyVariable);
                accountInfo.setPublicKey(publicKey);
            }
        }

        return code;
    }

    /**
     * Maps null to an empty string and anything else to its string form, so a number 5 becomes
     * "5".
     */
    private static String text(Object value) {
        return value != null ? "" + value : "";
    }

    /**
     * if success, return server time, if error return -1
     */
    long getServerTime() {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.GetServerTime);

        Variable out = execute(in);
        ErrorCode code = Variable.pop(out);
        long time = -1;
        if (code == ErrorCode.NoError) {
            // The second reply element is unboxed from Long to long.
            time = Variable.pop(out);
        }
        return time;
    }

    public boolean isLogin() {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.IsLogin);

        Variable out = execute(in);
        // Any error code, including a failed license check, is reported as not logged in.
        ErrorCode code = Variable.pop(out);
        if (code == ErrorCode.NoError) {
            return Variable.pop(out);
        } else {
            return false;
        }
    }

    /**
     * Returns the raw reply, ErrorCode first, leaving the caller to pop any further values.
     */
    public Variable syncBralaRoContacts() {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.SyncBralaRoContacts);
        return execute(in);
    }

    /**
     * Because the factory inserts at positions 2 to 4, the sent queue reads SocialNetwork,
     * GetSecurityInfo, None, None, package name, info. On NoError the key bytes are parsed as RSA,
     * X.509 for the public key and PKCS#8 for the private key; other info values or error replies
     * are returned unchanged.
     */
    Variable getSecurityInfo(SecurityInfo info) {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.GetSecurityInfo);
        Variable.push(in, info);
        Variable out;
        try {
            out = execute(in);
            if (Variable.peek(out) == ErrorCode.NoError) {
                if (info == SecurityInfo.public_key) {
                    ErrorCode code = Variable.pop(out);
                    byte[] publicKeyByte = Variable.pop(out);
                    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyByte);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
                    // Puts the code and parsed key back at the front so callers pop them in the
                    // same order; with an otherwise empty reply both inserts append, giving code,
                    // key.
                    Variable.insert(0, out, code);
                    Variable.insert(1, out, publicKey);
                } else if (info == SecurityInfo.private_key) {
                    ErrorCode code = Variable.pop(out);
                    byte[] privateKeyByte = Variable.pop(out);
                    PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyByte);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
                    Variable.insert(0, out, code);
                    Variable.insert(1, out, privateKey);
                }
            }
        } catch (InvalidKeySpecException e) {
            // A key that cannot be parsed, or a missing RSA provider, replaces the whole reply
            // with a one-element error reply.
            out = new Variable();
            Variable.push(out, ErrorCode.InvalidKeySpecException);
        } catch (NoSuchAlgorithmException e) {
            out = new Variable();
            Variable.push(out, ErrorCode.NoSuchAlgorithmException);
        }
        return out;
    }

    /**
     * Prepends CommandType and Login to the caller's own Variable, which is therefore modified. It
     * sends through device.execute, so the license check in execute is not applied here, and only
     * the reply's ErrorCode is returned.
     */
    ErrorCode login(BiometricsDevice device, Variable in) {
        try {
            Variable.insert(0, in, CommandType.SocialNetwork);
            Variable.insert(1, in, SocialNetworkCommand.Login);
            Variable out = device.execute(in).get();
            ErrorCode code = Variable.pop(out);
            return code;
        } catch (InterruptedException e) {
            return ErrorCode.InterruptedException;
        } catch (ExecutionException e) {
            return ErrorCode.ExecutionException;
        }
    }

    Variable logout() {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.Logout);
        return execute(in);
    }

    public Variable getBralaRoContactList() {
        Variable in = new Variable();
        Variable.push(in, CommandType.SocialNetwork);
        Variable.push(in, SocialNetworkCommand.GetBralaRoContactList);
        return execute(in);
    }
}
