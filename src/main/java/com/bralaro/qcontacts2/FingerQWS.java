/*
 * Wraps a set of SOAP web service operations, built on ksoap2, behind one public method per remote
 * operation. Each service method first points the shared url field at its endpoint with setUrl,
 * then fills a HashMap of named parameters and passes it to InvokeWS. InvokeWS builds the
 * envelope, posts it with HttpTransportSE, retries on failure, and turns the reply into nested
 * HashMaps through the recursive DecodeSoapObject. Failures inside InvokeWS come back as a map
 * holding status_code "1" and an error_text, not as exceptions. url, timeOut, retries and
 * httpTransport are instance fields, so setUrl must run right before InvokeWS on the same
 * instance, and reset() changes every later call. getServerTime alone builds its own request
 * without these fields.
 */
package com.bralaro.qcontacts2;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import utils.ReusableUtil;

public class FingerQWS 
{
    
    /**
     * Serves both as the namespace of the request element and as the prefix of the SOAPAction
     * header built in InvokeWS.
     */
    public  String NAMESPACE = ReusableUtil.GetWebServicePath();    
    /**
     * The trailing slash lets setUrl append a relative endpoint path directly.
     */
    public String urlRoot = ReusableUtil.GetWebServicePath() +"/";
    /**
     * Stays empty until a service method calls setUrl, and keeps the last endpoint afterwards, so
     * InvokeWS always posts to whichever endpoint was set most recently.
     */
    public String url = "";    
    /**
     * Passed unchanged to the HttpTransportSE constructor, which takes milliseconds; setTimeOut is
     * the way to set it in seconds.
     */
    public int timeOut = BralaRoUtil.TIMEOUT;
    /**
     * Gates the stack traces and the failure log in InvokeWS; it has no effect on the result map.
     */
    public boolean isDebug = true;
    //the connection retries count
    public int retries = 2;
     
    /**
     * Replaced with a new transport on every attempt in InvokeWS and kept here only so reset() can
     * cut the most recent connection; null until the first call.
     */
    HttpTransportSE httpTransport; 
        
    public void setTimeOut(int _seconds)
    {
        // Converts seconds to the milliseconds HttpTransportSE expects, e.g. setTimeOut(30) stores
        // 30000.
        timeOut = _seconds * 1000;
    }
    
    public void setUrl(String ws_endpoint)
    {
        // With urlRoot ending in "/", setUrl("PG/LOGN/login_services.php") yields the web service
        // path followed by "/PG/LOGN/login_services.php"; each call replaces the previous url
        // rather than appending to it.
        url = urlRoot + ws_endpoint;
    }
    
    public void reset() 
    {
        try 
        {            
            // With retries at 0, the attempt loop in InvokeWS runs zero times, so every later call
            // on this instance sends nothing and returns the status_code "1" map until retries is
            // set again.
            retries = 0;
            if (httpTransport != null)
            {
                httpTransport.reset();
                // getServiceConnection can throw IOException, which the catch below logs, so
                // reset() itself never throws it.
                httpTransport.getServiceConnection().disconnect();
            }
            Log.i("FingerQWS", "reset()");
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends operation WSName with the parameters in InParam and returns the decoded reply, or a
     * map with status_code "1" and error_text on any failure, so the result is never null and
     * never empty. InParam is emptied as a side effect. A null headers argument means a plain call
     * without extra HTTP headers.
     */
    private HashMap<String, Object> InvokeWS(String WSName, HashMap<String, Object> InParam, List<HeaderProperty> headers)
    {        
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);     	                	                                   
        // implicitTypes stops ksoap2 from writing xsi:type attributes on the parameters, and
        // dotNet switches ksoap2 to the element qualification that .NET style services expect.
        soapEnvelope.implicitTypes = true;
        soapEnvelope.dotNet = true;        
                
        //the request in of body Soap call
        SoapObject soapReq = new SoapObject(NAMESPACE, WSName); 
        //the return result in of body Soap return
        HashMap<String, Object> soapResult = new HashMap<String, Object>();
        
        // One pass per attempt, so the default of 2 means one try plus one retry; any retries
        // value of 0 or less makes no request at all.
        for (int i = 0; i < retries; i++) 
        {
            try 
            {
                // Entries are moved from InParam into soapReq and removed as they go. On a retry
                // the map is already empty, so the same soapReq with its first set of properties
                // is resent without duplicates. Parameters enter the envelope in HashMap iteration
                // order, not in the order of the callers' put calls.
                Iterator<Map.Entry<String, Object>> it = InParam.entrySet().iterator();
                while(it.hasNext()) 
                {
                    Map.Entry<String, Object> pairs = it.next();
                    //set the soap request parameters
                    PropertyInfo pi = new PropertyInfo();
                    pi.setName(pairs.getKey());
                    // The declared type comes from the value's runtime class, e.g. String or
                    // StringArraySerializer. A null value throws NullPointerException here, which
                    // the outer catch turns into a failure with no retry.
                    pi.setType(pairs.getValue().getClass());
                    pi.setValue(pairs.getValue());
                    soapReq.addProperty(pi);
                    it.remove();
                }   
                //set the soap request
                soapEnvelope.setOutputSoapObject(soapReq);
                //init the httpTransport
                httpTransport = new HttpTransportSE(url, timeOut);
                // Each attempt gets a new transport built from the current url and timeOut. With
                // debug off, ksoap2 keeps no request or response dump.
                httpTransport.debug = false;
                try 
                {
                    //call soap request
                	if (headers != null)
                	{
                		// The SOAPAction header is NAMESPACE, a slash, then the operation name,
                		// e.g. the namespace followed by "/login". Every caller in this class
                		// passes null headers, so they reach the branch below.
                		httpTransport.call(NAMESPACE +"/"+ WSName, soapEnvelope, headers);
                	}
                	else
                	{
                		httpTransport.call(NAMESPACE +"/"+ WSName, soapEnvelope);
                	}
                    
                    //parse soap return
                    if(soapEnvelope.bodyIn != null && soapEnvelope.bodyIn.getClass().equals(SoapObject.class)) 
                    {
                        // Only a body whose class is exactly SoapObject is decoded; a null body or
                        // any other class falls to the failure branch.
                        SoapObject result = (SoapObject)soapEnvelope.bodyIn;
                        //fetch out the return result as hash-map
                        soapResult = DecodeSoapObject(result);                                      
                        boolean showLog = false;
                        if (showLog)
                        {
                            //for testing
                            Log.i("FingerQWS/InvokeWS/"+ WSName +"/soapEnvelope:", httpTransport.responseDump);
                        }     
                    } 
                    else 
                    {
                        if (isDebug) 
                        {
                            Log.e("FingerQWS/InvokeWS/"+ WSName, "fail to process soap call");
                        }
                        // A reply without a usable body is reported like a network failure:
                        // status_code "1" and an empty error_text.
                        soapResult.put("status_code", "1");
                        soapResult.put("error_text", "");
                    }
                    //when soap call succeeded, return result  
                    return soapResult;
                } 
                catch (SocketTimeoutException e) 
                {                        	
                    // This catch and the EOFException catch must stay ahead of the IOException
                    // catch: both are subclasses of IOException, and Java rejects a catch that an
                    // earlier one already covers.
                    if (isDebug) 
                    {
                        e.printStackTrace();
                    }
                    
                    // With retries = 2, attempt i = 0 continues to a second try, and at i = 1 the
                    // failure is recorded instead.
                    if (i < retries - 1)
                    {
                        continue;
                    }    
                        
                    e.printStackTrace();
                    // On the last attempt there is no break, but the loop ends anyway because i
                    // has reached retries - 1, so the timeout text is what the caller sees.
                    soapResult.put("status_code", "1");
                    soapResult.put("error_text", "Connection timeout");
                    
                } 
                catch (EOFException e) 
                {
                    if (isDebug) 
                    {
                        e.printStackTrace();
                    }
                    
                    if (i < retries - 1)
                    {
                        continue;
                    }
                    else
                    {
                        soapResult.put("status_code", "1");
                        soapResult.put("error_text", "");
                    }
                    // The failure has been recorded on the final attempt, so the loop stops here.
                    break;
                } 
                catch (IOException e) 
                {                    
                    if (isDebug) 
                    {
                        e.printStackTrace();
                    }
                    
                    if (i < retries - 1)
                    {
                        continue;
                    }    
                    else
                    {
                        soapResult.put("status_code", "1");
                        soapResult.put("error_text", "");
                    }
                    
                    break;
                } 
                catch (Exception e) 
                {
                    if (isDebug) 
                    {
                        e.printStackTrace();
                    }
                    
                    if (i < retries - 1)
                    {
                        continue;
                    }    
                    else
                    {
                        soapResult.put("status_code", "1");
                        soapResult.put("error_text", "");
                    }
                    break;
                }   
                                   
            } 
            catch (Exception e) 
            {
                // Reached only by exceptions outside the inner try, such as a null parameter value
                // or a failure while building the transport; these stop at once without a retry.
                if (isDebug) 
                {
                    e.printStackTrace();
                }
                
                soapResult.put("status_code", "1");
                soapResult.put("error_text", "");
                break;
            }
        }       
        
        if (soapResult == null)
        {
        	soapResult = new HashMap<String, Object>(); 
        }        
        
        // Besides the no-attempt case, this also catches a successful reply with no properties, so
        // callers can always read status_code and error_text from a non-empty map.
        if(soapResult.size() == 0)
        {
            soapResult.put("status_code", "1");
            soapResult.put("error_text", "");
        }  
        return soapResult;
    }
    
    //private method to fetch out the soap call return as hash-map
    @SuppressWarnings("rawtypes")
    private HashMap<String, Object> DecodeSoapObject(SoapObject s)
    {
        // Turns each property of the SOAP object into a map entry keyed by property name and
        // recurses into nested objects, so the tree of the reply becomes nested HashMaps and
        // Vectors. When two properties share a name, the later one overwrites the earlier.
        HashMap<String, Object> soapResult = new HashMap<String, Object>();
        for(int i=0; i<s.getPropertyCount(); i++)
        {
            PropertyInfo pi = new PropertyInfo();
            s.getPropertyInfo(i, pi);            
            // Array-typed properties become a Vector holding decoded child maps for SoapObject
            // elements and Strings for string elements. Elements of any other class are not added.
            if(pi.getType() == Vector.class)
            {                
                Vector vpi = (Vector)pi.getValue();
                Vector<Object> vChild = new Vector<Object>();
                for(int j=0; j<vpi.size(); j++)
                {
                    // A null element makes getClass throw; the exception leaves this method, and
                    // InvokeWS treats it as a failed attempt.
                    if (vpi.get(j).getClass().equals(SoapObject.class))
                	{
                    	SoapObject sChild = (SoapObject)vpi.get(j);                    	
                        HashMap<String, Object> soapChild = DecodeSoapObject(sChild);
                        vChild.add(soapChild);
                	}
                    else if (vpi.get(j).getClass().equals(String.class))
                    {
						vChild.add(vpi.get(j).toString());
                    }
                }
                // The whole array is stored under the property's own name, e.g. a property "list"
                // with two child objects becomes "list" mapped to a Vector of two maps.
                soapResult.put(pi.getName(), vChild);
            }
            else if(pi.getType().equals(SoapObject.class))
            {
                SoapObject sChild = (SoapObject)pi.getValue();
                // A property named "item" with both "key" and "value" children is flattened: the
                // key's string form becomes the map key in this level's result. For example
                // item{key="status_code", value="0"} adds "status_code" -> "0" here rather than a
                // nested "item" map. Repeated items with distinct keys therefore all land side by
                // side.
                if(pi.getName().equals("item") && sChild.hasProperty("key") && sChild.hasProperty("value"))
                {
                    // A structured value is decoded recursively, so item{key="profile",
                    // value{...}} stores a nested map under "profile"; a plain or null value is
                    // stored as ksoap2 returned it.
                    if(sChild.getProperty("value") != null && sChild.getProperty("value").getClass().equals(SoapObject.class))
                    {
                        SoapObject sChild2 = (SoapObject)sChild.getProperty("value");
                        HashMap<String, Object> soapChild = DecodeSoapObject(sChild2);
                        soapResult.put(sChild.getPropertyAsString("key"), soapChild);
                    }
                    else
                    {
                        soapResult.put(sChild.getPropertyAsString("key"), sChild.getProperty("value"));
                    }
                }
                else
                {
                    // Any other nested object becomes a nested map under its property name.
                    HashMap<String, Object> soapChild = DecodeSoapObject(sChild);
                    soapResult.put(pi.getName(), soapChild);
                }
            }
            else            
            {
                // Scalar values are stored as the objects ksoap2 produced, not converted to
                // String, so callers cast or call toString on them.
                soapResult.put(pi.getName(), pi.getValue());
            }            
        }
        return soapResult;
    }  
	
	public HashMap<String, Object> activate(String email, 
								            String mobile,
								            String serial_num,
								            String activation_code,
								            String private_key,
								            String public_key,
								            String finger_num,
								            String seed)
	{
	    // Each service method follows the same order: set the endpoint, build the parameter map,
	    // then invoke the named operation, because InvokeWS reads the url field set here.
	    setUrl("PG/REGI/active_services.php");

        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("email", email);
        soapReq.put("mobile", mobile);
        soapReq.put("serial_num", serial_num);
        soapReq.put("activation_code", activation_code);
        soapReq.put("private_key", private_key);
        soapReq.put("public_key", public_key);
        soapReq.put("finger_num", finger_num);
        soapReq.put("seed", seed);
        // The operation name passed to InvokeWS is independent of the endpoint path; here
        // "reg_active" is invoked at the active_services endpoint.
        return InvokeWS("reg_active", soapReq,null);
	}

	public HashMap<String, Object> register(String email,String mobile,String real_name,
			String country_id,String  province,
			String  city,String  county,
			String  address,String  captcha)
	{
		// Registration sends no session, serial or finger fields, only the applicant's details and
		// the captcha.
		setUrl("PG/REGI/register_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("email", email);
		soapReq.put("mobile", mobile);
		soapReq.put("real_name", real_name);
		soapReq.put("country_id", country_id);
		soapReq.put("province", province);
		soapReq.put("city", city);
		soapReq.put("county", county);
		soapReq.put("address",  address);
		soapReq.put("captcha",  captcha);
		return InvokeWS("register", soapReq,null);
	}

	public HashMap<String, Object> login(String serial_num,String totp, String finger_num,
			String email,String  password,String  version)
	{
		setUrl("PG/LOGN/login_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("serial_num", serial_num);
		soapReq.put("totp", totp);
		soapReq.put("finger_num", finger_num);
		soapReq.put("email", email);
		soapReq.put("password", password);
		return InvokeWS("login", soapReq,null);
	}
	
	public HashMap<String, Object> search_member(String session_id, String totp, String serial_num,
	        String finger_num, String login_account_id, String nick_name, String email, String page,
	        String page_size)
	{
	    // page and page_size are sent as strings like every other parameter, so the type declared
	    // for each is String.
	    setUrl("GF/GFMG/search_member_services.php");
	    HashMap<String, Object> soapReq = new HashMap<String, Object>();
	    soapReq.put("session_id", session_id);
	    soapReq.put("totp", totp);
	    soapReq.put("serial_num", serial_num);
	    soapReq.put("finger_num", finger_num);
	    soapReq.put("login_account_id", login_account_id);
	    soapReq.put("nick_name", nick_name);
	    soapReq.put("email", email);
	    soapReq.put("page", page);
	    soapReq.put("page_size", page_size);
	    return InvokeWS("search_member", soapReq, null);
	}
	
    public HashMap<String, Object> add_friends(String session_id, String serial_num, String totp,
            String finger_num, String login_account_id, String receiver_XMPP_address,
            String request_content)
    {
        // The friend operations share the same identity fields: session_id, serial_num, totp,
        // finger_num and login_account_id.
        setUrl("GF/GFMG/add_friend_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("finger_num", finger_num);
        soapReq.put("login_account_id", login_account_id);
        soapReq.put("receiver_XMPP_address", receiver_XMPP_address);
        soapReq.put("request_content", request_content);
        return InvokeWS("add_friends", soapReq, null);
    }
    
    public HashMap<String, Object> accept_friends(String session_id, String serial_num, String totp,
            String finger_num, String login_account_id, String accept_type, String sender_XMPP_address)
    {
        setUrl("GF/GFMG/accept_friend_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("finger_num", finger_num);
        soapReq.put("login_account_id", login_account_id);
        soapReq.put("accept_type", accept_type);
        soapReq.put("sender_XMPP_address", sender_XMPP_address);
        return InvokeWS("accept_friends", soapReq, null);
    }
    
    public HashMap<String, Object> delete_friend(String session_id, String serial_num, String totp,
            String finger_num, String login_account_id, String receiver_XMPP_address)
    {
        setUrl("GF/GFMG/delete_friend_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("finger_num", finger_num);
        soapReq.put("login_account_id", login_account_id);
        soapReq.put("receiver_XMPP_address", receiver_XMPP_address);
        return InvokeWS("delete_friend", soapReq, null);
    }
    
    // no finger_num
    public HashMap<String, Object> is_friend(String session_id, String serial_num, String totp,
            String login_account_id, String receiver_XMPP_address)
    {
        setUrl("GF/GFMG/is_friend_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("login_account_id", login_account_id);
        soapReq.put("receiver_XMPP_address", receiver_XMPP_address);
        return InvokeWS("is_friend", soapReq, null);
    }    
	
	public HashMap<String, Object> update_profile(String session_id, String totp, String serial_num,
            String finger_num, String login_account_id, String nick_name, String signatures,
            String sex, String birthday, String country_id, String province, String city,
            String county, String address, String home_page, String mobile, String qq, String msn,
            String description)
    {
        setUrl("PC/PERF/update_profile_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("totp", totp);
        soapReq.put("serial_num", serial_num);
        soapReq.put("finger_num", finger_num);

        soapReq.put("login_account_id", login_account_id);
        soapReq.put("nick_name", nick_name);
        soapReq.put("signatures", signatures);
        soapReq.put("sex", sex);
        soapReq.put("birthday", birthday);
        soapReq.put("country_id", country_id);
        soapReq.put("province", province);
        soapReq.put("city", city);
        soapReq.put("county", county);
        soapReq.put("address", address);
        soapReq.put("home_page", home_page);
        soapReq.put("mobile", mobile);
        soapReq.put("qq", qq);
        soapReq.put("msn", msn);
        soapReq.put("description", description);
        return InvokeWS("update_profile", soapReq, null);
    }

	public HashMap<String, Object> is_login(String sessionid) 
	{
		// The endpoint path here is lowercase and the parameter is named "sessionid" without an
		// underscore, unlike the session_id key used elsewhere.
		setUrl("pg/logn/is_login_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("sessionid", sessionid);
		return InvokeWS("is_login", soapReq,null);
	}
	
	public HashMap<String, Object> send_private_messages(String session_id, String serial_num, String totp,
            String finger_num, String login_account_id, String receiver_XMPP_address,
            String content_sender, String content_receiver, String file_item, String image_item,
            String voice_item, String encrypt_status, String location_data)
    {
        setUrl("CT/WALL/send_private_msg_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("finger_num", finger_num);
        soapReq.put("login_account_id", login_account_id);
        soapReq.put("receiver_XMPP_address", receiver_XMPP_address);
        soapReq.put("content_sender", content_sender);
        soapReq.put("content_receiver", content_receiver);
        soapReq.put("file_item", file_item);
        soapReq.put("image_item", image_item);
        soapReq.put("voice_item", voice_item);
        soapReq.put("encrypt_status", encrypt_status);
        soapReq.put("location_data", location_data);
        // The operation name is send_private_message, singular, while the method name is plural.
        return InvokeWS("send_private_message", soapReq, null);        
    }
	

	
	 public HashMap<String, Object> list_friends(String session_id, String totp, String serial_num,
	            String finger_num, String login_account_id){
			// Lists friends with only the identity fields and no paging parameters.
			setUrl("GF/GFMG/list_friend_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("session_id", session_id);
			soapReq.put("totp", totp);
			soapReq.put("serial_num", serial_num);
			soapReq.put("finger_num", finger_num);
			soapReq.put("login_account_id", login_account_id);
			return InvokeWS("list_friends", soapReq,null);
    }
	

	
	 public HashMap<String, Object> upload_file(String session_id, String serial_num, String totp,
			 							String finger_num, String login_account_id, String file_content, 
			 							String file_type, String file_name, String encrypt_status)
	 {
		 // Delegates with width and height of "0", the values sent for uploads without image
		 // dimensions.
		 return upload_file(session_id, serial_num, totp, finger_num, login_account_id, file_content, 
		                    file_type, file_name, encrypt_status, "0", "0");
	 }
	
	 public HashMap<String, Object> upload_file(String session_id, String serial_num, String totp,
	                                     String finger_num, String login_account_id, String file_content, 
	                                     String file_type, String file_name, String encrypt_status,
	                                     String width, String height)
		{
				setUrl("CT/WALL/upload_file_services.php");
				HashMap<String, Object> soapReq = new HashMap<String, Object>();
				soapReq.put("session_id", session_id);
				soapReq.put("serial_num",serial_num);
				soapReq.put("totp",totp);
				soapReq.put("finger_num",finger_num);
				
				soapReq.put("login_account_id",login_account_id);
				soapReq.put("file_content",file_content);
				soapReq.put("file_type",file_type);
				soapReq.put("file_name",file_name);
				soapReq.put("encrypt_status",encrypt_status);
				soapReq.put("width",width);
				soapReq.put("height",height);
				// voice_time is always "0"; neither overload takes a value for it.
				soapReq.put("voice_time", "0");
				return InvokeWS("upload_file", soapReq,null);
		 }
	 
	 public HashMap<String, Object> download_file(String session_id, String serial_num, String totp,
            String finger_num, String login_account_id, String file_id, String thumbnail)
     {
        // thumbnail is passed through as given; its accepted values are set by the service.
        setUrl("CT/WALL/download_file_services.php");
        HashMap<String, Object> soapReq = new HashMap<String, Object>();
        soapReq.put("session_id", session_id);
        soapReq.put("serial_num", serial_num);
        soapReq.put("totp", totp);
        soapReq.put("finger_num", finger_num);

        soapReq.put("login_account_id", login_account_id);
        soapReq.put("file_id", file_id);
        soapReq.put("thumbnail", thumbnail);
        return InvokeWS("download_file", soapReq, null);
     }		
	 
	 public HashMap<String, Object> add_group(String session_id,String serial_num,String totp,
				String finger_num,String login_account_id,String group_XMPP_address,
				String group_name,Vector<String> group_member,String description)
	 {
		 setUrl("SG/PRIG/add_group_services.php");
		 HashMap<String, Object> soapReq = new HashMap<String, Object>();
		 soapReq.put("session_id", session_id);
		 soapReq.put("serial_num",serial_num);
		 soapReq.put("totp",totp);
		 soapReq.put("finger_num",finger_num);
		 
		 soapReq.put("login_account_id",login_account_id);
		 soapReq.put("group_XMPP_address",group_XMPP_address);
		 soapReq.put("group_name",group_name);

		// The member list is copied into a StringArraySerializer so that ksoap2 writes it through
		// KvmSerializable as repeated "string" elements. A null vector throws NullPointerException
		// in this loop before any request is made.
		StringArraySerializer memArray = new StringArraySerializer();
		for(String mem : group_member)
			memArray.add(mem);
		
		 soapReq.put("group_member",memArray);
		 soapReq.put("description",description);
		 return InvokeWS("add_group", soapReq,null);
	 }

	 public HashMap<String, Object> group_setting(String session_id,String serial_num,String totp,
	            String finger_num,String login_account_id,String group_XMPP_address,
	            String group_name,Vector<String> group_member,String description){
			setUrl("SG/PRIG/group_setting_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("session_id", session_id);
			soapReq.put("serial_num",serial_num);
			soapReq.put("totp",totp);
			soapReq.put("finger_num",finger_num);
			
			soapReq.put("login_account_id",login_account_id);
			soapReq.put("group_XMPP_address",group_XMPP_address);
			soapReq.put("group_name",group_name);

			// Same packing as add_group, so the member list is sent as an array of "string"
			// elements under group_member.
			StringArraySerializer memArray = new StringArraySerializer();
			for(String mem : group_member)
				memArray.add(mem);
			
			soapReq.put("group_member",memArray);
			soapReq.put("description",description);
			return InvokeWS("group_setting", soapReq,null);
	 }
	 
	 /**
	  * An inner, non-static class, so each instance is tied to the FingerQWS that created it;
	  * InvokeWS records this class as the parameter's type.
	  */
	 public class StringArraySerializer extends Vector<String> implements KvmSerializable
	 {
	     private static final long serialVersionUID = 1L;
	     String namespace = NAMESPACE;
			
			
	
			@Override
			public Object getProperty(int index) {
				// ksoap2 reads the array element by element through this index-based view of the
				// Vector.
				return get(index);
			}
	
			@Override
			public int getPropertyCount() {
				return size();
			}
	
			@Override
			public void setProperty(int index, Object value) {
				// The value's string form is appended to the end of the vector.
				add(value.toString());
			}
			
			@Override
			public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties,
			        PropertyInfo info) {
				// Every element is written with the element name "string" and a string type,
				// whatever its index.
				info.setName("string");
				info.type = PropertyInfo.STRING_CLASS;
			}			
			
	 };
	 
	 public HashMap<String, Object> check_binding(String session_id, String serial_num,
	            String totp, String finger_num, String login_account_id)
	 {
		setUrl("PC/PERF/check_binding_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		return InvokeWS("check_binding", soapReq,null);
	 }
	 
	 public HashMap<String, Object> check_device_status(String session_id, String serial_num,
	            String totp, String finger_num, String login_account_id)
	 {
		// The device and binding checks take the same five identity fields and differ only in
		// endpoint and operation name.
		setUrl("PC/PERF/check_device_status_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		return InvokeWS("check_device_status", soapReq,null);
	 }
	 
	 public HashMap<String, Object> check_password(String session_id, String serial_num,
	            String totp, String finger_num, String login_account_id, String password)
	 {
		setUrl("PC/PERF/check_password_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("password",password);
		return InvokeWS("check_password", soapReq,null);
	 }
	 
	 public HashMap<String, Object> get_random_key(String session_id, String serial_num,
	            String totp, String finger_num, String login_account_id)
	 {
		setUrl("PC/PERF/get_random_key_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
						
		soapReq.put("login_account_id",login_account_id);
		return InvokeWS("get_random_key", soapReq,null);
	 }	
	 
	 public HashMap<String, Object> save_keypair(String session_id, String serial_num, 
	            String totp, String finger_num, String login_account_id, String public_key, String private_key)
	 {
		// Both keys are sent as given; this class does not transform them.
		setUrl("PC/PERF/save_keypair_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("public_key",public_key);
		soapReq.put("private_key",private_key);
		return InvokeWS("save_keypair", soapReq,null);
	 }
	 
	 public HashMap<String, Object> check_original_status(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id)
	 {
		setUrl("PC/PERF/check_original_status_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		return InvokeWS("check_original_status", soapReq,null);
	 }
	 
	 public HashMap<String, Object> binding_device(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String password)
	 {
		setUrl("PC/PERF/binding_device_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		// The password is sent under the key input_pwd, not password.
		soapReq.put("input_pwd",password);
		return InvokeWS("binding_device", soapReq,null);
	 }
	 
	 public long webserver_time_services(){
		 // Sends an empty parameter map, so the request body holds only the operation element.
		 setUrl("webserver_time_services.php");
		 // 1 is returned whenever the reply has no date_time entry, which includes every failure
		 // map from InvokeWS. A date_time that is not numeric makes Long.parseLong throw
		 // NumberFormatException to the caller.
		 long server_time =1;
		 HashMap<String, Object> soapReq = new HashMap<String, Object>();
		 HashMap<String, Object> result = InvokeWS("webserver_time", soapReq,null);
		 if( result.containsKey("date_time")){
			 server_time = Long.parseLong((String)result.get("date_time"));
		 }
		 return server_time;
	 }
	 
	 public long getServerTime() {
		 // Builds its own request and uses none of the instance fields: no retries, no timeOut, no
		 // dotNet or implicitTypes settings, and the transport's default timeout.
		 String NAMESPACE = ReusableUtil.GetWebServicePath(); 
		    String URL = ReusableUtil.GetWebServicePath() + "/webserver_time_services.php"; 
		    String METHOD_NAME = "webserver_time"; 
		    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME); 
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		    envelope.bodyOut = request; 
		    envelope.setOutputSoapObject(request); 
		    HttpTransportSE transport = new HttpTransportSE(URL); 
		    try { 
		      // Here the SOAPAction is the namespace and method name joined with no slash between
		      // them.
		      String SOAP_ACTION = NAMESPACE+METHOD_NAME; 
		      transport.call(SOAP_ACTION, envelope); 
		      // A body that is not a SoapObject or is null, or a date_time that cannot be cast or
		      // parsed, throws into the catch below, so all of these end in the return of 0.
		      SoapObject result = (SoapObject) envelope.bodyIn; 
		      if( result.hasProperty("date_time")){
		    	  long serverTime = Long.parseLong((String)result.getProperty("date_time"));
		    	  return serverTime;
		      }
		    } catch (Exception e) { 
		      Log.i("", e.getMessage(), e); 
		    } 
		    // 0 means no time was obtained, whereas webserver_time_services uses 1 for the same
		    // situation.
		    return 0; 
		}

	 
	 public HashMap<String, Object> send_group_message(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String group_XMPP_address,
	            Vector<String> receiver_XMPP_address,String content,
	            String file_item,String image_item,String encrypt_status)
	 {
		setUrl("CT/WALL/send_group_msg_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
				
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("group_XMPP_address",group_XMPP_address);

		// Receivers are packed into the same string-array form as group members, so they go out as
		// repeated "string" elements.
		StringArraySerializer memArray = new StringArraySerializer();
		for(String mem : receiver_XMPP_address)
			memArray.add(mem);
		
		soapReq.put("receiver_XMPP_address",memArray);
		soapReq.put("content",content);
		soapReq.put("file_item",file_item);
		soapReq.put("image_item",image_item);
		soapReq.put("encrypt_status",encrypt_status);
		return InvokeWS("send_group_message", soapReq,null);
	 }
	 
	 
	 public HashMap<String, Object> get_group_keypair(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String group_XMPP_address)
	 {
		// Fetches the group's key pair using the identity fields and the group address.
		setUrl("SG/PRIG/get_group_keypair_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
						
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("group_XMPP_address",group_XMPP_address);
		return InvokeWS("get_group_keypair", soapReq,null);
	 }

	 public HashMap<String, Object> get_activecode_client(String mobile){
			setUrl("PG/REGI/get_activecode_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("mobile", mobile);
			// The operation invoked here is check_register_info, even though the endpoint is
			// get_activecode_services.
			return InvokeWS("check_register_info", soapReq,null);
	 }

	 public HashMap<String, Object> check_activecode_client(String mobile, String active_code){
		 	setUrl("PG/REGI/check_activecode_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("mobile", mobile);
			soapReq.put("active_code", active_code);
			// The operation is check_active_code, while the parameter key is active_code.
			return InvokeWS("check_active_code", soapReq,null);
	 }
	 
	 public HashMap<String, Object> activation_client(String apply_id, String login, String password){
		 	setUrl("PG/REGI/activation_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("apply_id", apply_id);
			// The login argument is sent under the key "email", and the operation name is
			// "register" at the activation endpoint.
			soapReq.put("email", login);
			soapReq.put("password", password);
			return InvokeWS("register", soapReq,null);
	 }

	 public HashMap<String, Object> quit_group_services(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String group_XMPP_address)
	 {
		setUrl("SG/PRIG/quit_group_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
						
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("group_XMPP_address",group_XMPP_address);
		// The operation is quit_group; the method name carries a _services suffix that the
		// operation lacks.
		return InvokeWS("quit_group", soapReq,null);
	 }
	 
	 public HashMap<String, Object> update_icon_services(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String file_id){
			setUrl("PC/PERF/update_icon_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("session_id", session_id);
			soapReq.put("serial_num",serial_num);
			soapReq.put("totp",totp);
			soapReq.put("finger_num",finger_num);
							
			soapReq.put("login_account_id",login_account_id);
			// file_id is passed as the identifier of the new icon, with the same identity fields
			// as the other profile calls.
			soapReq.put("file_id",file_id);
			return InvokeWS("update_icon", soapReq,null);
	 }
	 
	 public HashMap<String, Object> get_profile(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id)
	 {
		setUrl("PC/PERF/get_profile_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
							
		soapReq.put("login_account_id",login_account_id);
		return InvokeWS("get_profile", soapReq,null);
	 }
	 
	 public HashMap<String, Object> binding_email_services(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id, String binding_email){
			setUrl("PC/PERF/binding_email_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("session_id", session_id);
			soapReq.put("serial_num",serial_num);
			soapReq.put("totp",totp);
			soapReq.put("finger_num",finger_num);
								
			soapReq.put("login_account_id",login_account_id);
			soapReq.put("binding_email",binding_email);
			return InvokeWS("binding_email", soapReq,null);
	}
	 
	 
	 /**
	  * An overload that uses the same endpoint and operation but sends only session, account,
	  * email and input_pwd, without the device fields serial_num, totp and finger_num.
	  */
	 public HashMap<String, Object> binding_email_services(String session_id,String login_account_id, String binding_email, String input_pwd){
			setUrl("PC/PERF/binding_email_services.php");
			HashMap<String, Object> soapReq = new HashMap<String, Object>();
			soapReq.put("session_id", session_id);
								
			soapReq.put("login_account_id",login_account_id);
			soapReq.put("binding_email",binding_email);
			soapReq.put("input_pwd",input_pwd);
			return InvokeWS("binding_email", soapReq,null);
	}
	 
	 
	 
	 public HashMap<String, Object> change_password_services(String session_id,String serial_num,
	            String totp,String finger_num,String login_account_id,String old_password,String new_password)
	 {
		setUrl("PC/PERF/change_password_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("serial_num",serial_num);
		soapReq.put("totp",totp);
		soapReq.put("finger_num",finger_num);
								
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("old_password",old_password);
		soapReq.put("new_password",new_password);
		// Both the old and the new password go in the same request.
		return InvokeWS("change_password", soapReq,null);
	 }
	 
	 public HashMap<String, Object> get_verification_code_services(String mobile)
	 {
		setUrl("PG/FGPW/get_verification_code_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("mobile",mobile);
		// Needs only the mobile number; the operation invoked is get_verification.
		return InvokeWS("get_verification", soapReq,null);	     
	 }
	 	 
	 public HashMap<String, Object> reset_password_services(String mobile,String verification_code, String new_password)
	 {
		setUrl("PG/FGPW/reset_password_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("mobile",mobile);
		soapReq.put("verification_code",verification_code);
		soapReq.put("new_password",new_password);
		// The operation is reset_pwd; the request carries no session fields, only the mobile
		// number, the verification code and the new password.
		return InvokeWS("reset_pwd", soapReq,null);	     
	 }
	 
	 public HashMap<String, Object> shake_friend(String session_id, String totp, String serial_num,
            String finger_num, String login_account_id, String latitude, String longtitude,
            String country, String city, String street, String zip_code)
	 {
		setUrl("PC/PERF/shake_friend_services.php");
		HashMap<String, Object> soapReq = new HashMap<String, Object>();
		soapReq.put("session_id", session_id);
		soapReq.put("totp",totp);
		soapReq.put("serial_num",serial_num);
		soapReq.put("finger_num",finger_num);
								
		soapReq.put("login_account_id",login_account_id);
		soapReq.put("latitude",latitude);
		soapReq.put("longtitude",longtitude);
		soapReq.put("country",country);
		soapReq.put("street",street);
		soapReq.put("city",city);
		soapReq.put("zip_code",zip_code);
		
		// The operation name is plural, shake_friends.
		return InvokeWS("shake_friends", soapReq,null);	
	 }
	 
	 public HashMap<String, Object> look_arround(String session_id, String totp, String serial_num, String finger_num, String login_account_id,
	         String latitude, String longtitude, String country, String city, String street, String zip_code, String geneder)
	 {
	     setUrl("PC/PERF/look_around_services.php");
	     HashMap<String, Object> soapReq = new HashMap<String, Object>();
	     soapReq.put("session_id", session_id);
	     soapReq.put("totp",totp);
	     soapReq.put("serial_num",serial_num);
	     soapReq.put("finger_num",finger_num);
	     
	     soapReq.put("login_account_id",login_account_id);
	     soapReq.put("latitude",latitude);
	     soapReq.put("longtitude",longtitude);
	     soapReq.put("country",country);
	     soapReq.put("street",street);
	     soapReq.put("city",city);
	     soapReq.put("zip_code",zip_code);
	     // The geneder argument is sent under the key "sex".
	     soapReq.put("sex", geneder);
	     
	     return InvokeWS("look_around_people", soapReq, null);
	 }	 
	 
	 public HashMap<String, Object> clearData(String session_id, String totp, String serial_num, 
	     String finger_num, String login_account_id)
     {
         // Uses the look_around_clear_data endpoint with the look_around_clear operation and only
         // the identity fields.
         setUrl("PC/PERF/look_around_clear_data_services.php");
         HashMap<String, Object> soapReq = new HashMap<String, Object>();
         soapReq.put("session_id", session_id);
         soapReq.put("totp",totp);
         soapReq.put("serial_num",serial_num);
         soapReq.put("finger_num",finger_num);
         
         soapReq.put("login_account_id",login_account_id);         
         
         return InvokeWS("look_around_clear", soapReq, null);
     } 
	 
	 public HashMap<String, Object> syncMobilePhoneBook(String account_id, String phoneNumberList)
	 {
		 setUrl("PG/INVI/matching_phonebook_services.php");
	     HashMap<String, Object> soapReq = new HashMap<String, Object>();
	     // The session and device fields are sent as empty strings, so this call relies on
	     // login_account_id alone.
	     soapReq.put("session_id", "");
	     soapReq.put("serial_num","");
	     soapReq.put("totp","");
	     soapReq.put("finger_num","");
	     
	     soapReq.put("login_account_id",account_id);         
	     soapReq.put("strmobiles",phoneNumberList);
	     // page and page_size are also sent empty.
	     soapReq.put("page", "");
	     soapReq.put("page_size", "");
	     
	     return InvokeWS("matching_phonebook", soapReq, null);
	 }
	 
	 public HashMap<String, Object> invite_friend(String account_id, String phoneNumber, String invite_type)
	 {
		 setUrl("PG/INVI/invite_friends_services.php");
	     HashMap<String, Object> soapReq = new HashMap<String, Object>();
	     // As in syncMobilePhoneBook, the identity fields other than login_account_id go out
	     // empty.
	     soapReq.put("session_id", "");
	     soapReq.put("serial_num","");
	     soapReq.put("totp","");
	     soapReq.put("finger_num","");
	     
	     soapReq.put("login_account_id",account_id);         
	     soapReq.put("mobile",phoneNumber);
	     soapReq.put("invite_type", invite_type);
	     
	     return InvokeWS("invite_friends", soapReq, null);
	 }
	 
	 public HashMap<String, Object> version_control_services()
	 {
	     setUrl("version_control_services.php");
	     // The software type is fixed here rather than passed in by the caller.
	     String software_type = "BralaRoChat";
	     
	     HashMap<String, Object> soapReq = new HashMap<String, Object>();
	     soapReq.put("software_type", software_type);	     
	     
	     return InvokeWS("version_control", soapReq, null);
	 }
	 
	 public HashMap<String, Object> feedback(String session_id, String totp, String serial_num,
             String finger_num, String login_account_id, String comment)
	 {
	     setUrl("PG/FBCK/feedback_services.php");
	        HashMap<String, Object> soapReq = new HashMap<String, Object>();
	        soapReq.put("session_id", session_id);
	        soapReq.put("totp",totp);
	        soapReq.put("serial_num",serial_num);
	        soapReq.put("finger_num",finger_num);
	        
	        soapReq.put("login_account_id",login_account_id);
	        // The feedback text goes under "comment", alongside the usual identity fields.
	        soapReq.put("comment", comment);
	        
	        return InvokeWS("feedback", soapReq, null);
	 }
}
