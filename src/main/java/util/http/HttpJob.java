/*
 * Runs one HTTP request on its own thread and reports the outcome through the caller's Handler.
 * The request goes to address plus url, either as a POST form or as a GET query, carrying the data
 * and its length. The reply is parsed as three comma-separated key=value parts, expected to hold
 * "ret", "size" and "data". A single Message is always sent from the finally block, with what set
 * to HTTP_SUCCESS or HTTP_ERROR and a bundle holding url, code and either "result" or "error" with
 * "msg".
 */
package util.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class HttpJob extends Thread {

    /**
     * Values placed in Message.what for the handler.
     */
    public static int HTTP_SUCCESS = 1;
    public static int HTTP_ERROR = 2;

    private String address;
    private String url;
    private String data;
    private String requestType;
    /**
     * Echoed back in the bundle so the handler can tell requests apart; 0 when not given.
     */
    private int		code;

    private Handler	handler;

    public HttpJob(int code, String address, String url, String data, String requestType, Handler handler) {
    	this.address = address;
    	this.url = url;
    	this.data = data;
    	this.handler = handler;
    	this.requestType = requestType;
	    this.code = code; 
    }
    
    public HttpJob(String address, String url, String data, String requestType, Handler handler) {
    	this.address = address;
    	this.url = url;
    	this.data = data;
    	this.handler = handler;
    	this.requestType = requestType;
	    this.code = 0;
    }

    @Override
    @SuppressWarnings("resource")
    public void run() {

        // Connection Params
	      String fulladdress = address + url;
        // Length in chars of the unencoded data; sent along, and used as a fallback when the reply
        // omits size.
        int size = data.length();

        DefaultHttpClient httpclient = new DefaultHttpClient();
    	// Disables Expect: 100-continue; timeouts are 10 s to connect and 20 s waiting for data.
    	httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
    	httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
    	httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
    	
	      // Obtained before the request so every path, including failures, fills and sends the
	      // same message.
	      Message message = handler.obtainMessage();
	      Bundle bundle = new Bundle();
	      bundle.putString("url", url);
	      bundle.putInt("code", code);

        InputStream is = null;
        try {
        	// Only the exact string "post" selects POST; any other value, including "POST", sends
        	// a GET.
        	if (requestType.equals("post")) {
                List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Form fields are tag=1, size and data, encoded as UTF-8.
                nameValuePairs.add(new BasicNameValuePair("tag", Integer.toString(1)));
                nameValuePairs.add(new BasicNameValuePair("size", Integer.toString(size)));
                nameValuePairs.add(new BasicNameValuePair("data", data));
                UrlEncodedFormEntity e = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);

                HttpPost httppost = new HttpPost(fulladdress);
                httppost.setEntity(e);

        	    // Making HTTP request
                HttpResponse httpResponse = httpclient.execute(httppost);
                is = httpResponse.getEntity().getContent();
            }
            else {
                HttpGet httpget = new HttpGet();
                // data is URL-encoded, so '&', '=', '#' and '%' in it reach the server as data.
                URI uri = URI.create(fulladdress + "?size=" + size + "&data=" + URLEncoder.encode(data, "UTF-8"));
                httpget.setURI(uri);
                HttpResponse httpResponse = httpclient.execute(httpget);
                is = httpResponse.getEntity().getContent();
            }

            // read response
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line);
            }
            String msg = str.toString();
            
        	HashMap<String, String> params = new HashMap<String, String>();
    		// Needs at least two commas, or substring throws and the catch reports "Network
    		// Error"; the third part takes the rest, so data may contain commas. For
    		// "ret=1,size=5,data=hello" the parts are "ret=1", "size=5" and "data=hello".
    		int pos0 = msg.indexOf(',');
    		String par1 = msg.substring(0, pos0);
    		int pos1 = msg.indexOf(',', pos0+1);
    		String par2 = msg.substring(pos0+1, pos1);
    		String par3 = msg.substring(pos1+1);

            // A part of at most five chars, such as "size=" with no value, is replaced by the
            // request's own size or data.
            if (par2.length() <= 5) par2 = "size=" + size;
            if (par3.length() <= 5) par3 = "data=" + data;
            
            String[] param_parts = new String[] {par1, par2, par3};
    		
    		for (int i=0; i<param_parts.length; i++) {
    			// A part without '=' makes substring(0, -1) throw, which ends up as "Network
    			// Error"; duplicate keys keep the later value.
    			int pos = param_parts[i].indexOf('=');
    			String key = param_parts[i].substring(0, pos);
    			String value = param_parts[i].substring(pos+1);
    			params.put(key, value);
    		}

            // Parsing only checks the shape, so "ret" may be missing and is checked here.
            if (params.containsKey("ret") == false) {
                message.what = HTTP_ERROR;
                bundle.putString("error", "no_ret");
                bundle.putString("msg", msg);
            }
            else if (Integer.parseInt(params.get("ret")) == 1) {
                // success
                if (Integer.parseInt(params.get("size")) == params.get("data").length()) {
                    message.what = HTTP_SUCCESS;
                    bundle.putString("result", params.get("data"));
                }
                else {
                    message.what = HTTP_ERROR;
                    bundle.putString("error", "size error");
                    bundle.putString("msg", msg);
                }
            }
            else {
                // error
                message.what = HTTP_ERROR;
                bundle.putString("error", "ret");
                bundle.putString("msg", params.get("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            message.what = HTTP_ERROR;
            bundle.putString("error", "Network Error");
            bundle.putString("msg", e.toString());
        }
        finally {
        	if (is != null) {
        		try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
            // Releases the client's connections; a new client is made for every job.
            httpclient.getConnectionManager().shutdown();

            message.setData(bundle);
            // Sent exactly once per run, whatever happened above.
            handler.sendMessage(message);
        }
    }
}
