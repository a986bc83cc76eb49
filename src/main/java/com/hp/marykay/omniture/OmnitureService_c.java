/*
 * Wraps the Adobe Mobile Analytics SDK as a singleton service. The constructor rewrites the
 * bundled JSON configuration with the report suite and server taken from SystemConfig, and the
 * track methods forward to Analytics. The composite track call is stateful: setAppState, setEvar
 * and setChannel stage values in fields, and track merges them with the caller's maps, sends one
 * trackState and clears them. setAppState clears staged eVars, so it must come before setEvar for
 * the same hit.
 */
package com.hp.marykay.omniture;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OmnitureService_c extends AbstractLuaTableCompatible implements IService {
		
		String tempAppState;
		String tempChannel;
		public OmnitureService_c(Context context){
			
			Config.setContext(context);
			Config.setDebugLogging(true);
		      try {
				// Any failure here, such as a missing asset or malformed JSON, is only printed;
				// construction still succeeds, with the override unapplied.
				configureMeasurement();
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		// create the configuration file used to initialize the Omniture SDK
		// change the reportsuite and server as per the system configuration
	public void  configureMeasurement() throws Exception {
		
		String rsids=SystemConfig.CURRENT.get("omniture.reportSuiteIDs").toString();
		String server=SystemConfig.CURRENT.get("omniture.trackingServer").toString();
			
		InputStream is = RuntimeContext.getContext().getAssets().open("ADBMobileConfig.json");
		String resultStr=ReadFile(is);
		JSONObject reader=new JSONObject(resultStr);
		// getJSONObject throws JSONException when the asset has no "analytics" object, which the
		// constructor catches.
		JSONObject analytics = reader.getJSONObject("analytics");
		// Only these two entries are replaced; every other setting in ADBMobileConfig.json passes
		// through unchanged.
		analytics.put("rsids",rsids);
		analytics.put("server",server);
			// now we override the built in configuration file					
		Config.overrideConfigStream(new ByteArrayInputStream(reader.toString().getBytes( "utf-8")));
		}
		/**
		 * Reads UTF-8 lines and joins them without line breaks, which keeps JSON valid; on
		 * IOException it returns what was read so far, possibly "", which then fails JSON parsing.
		 */
		public String ReadFile(InputStream in) {
			  BufferedReader reader = null;
			  String laststr = "";
			  try {			    
			      reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
			      String tempString = null;
			      while ((tempString = reader.readLine()) != null) {
			       laststr += tempString;
			      }
			      reader.close();
			      in.close();
			  } catch (IOException e) {
			      e.printStackTrace();
			  } finally {
			      if (reader != null) {
			          try {
			          reader.close();
			          } catch (IOException e1) {
			          }
			      }
			  }
			  
			  return laststr;
		}	
	 @Override
	 public boolean singleton() {
	  return true;
	 }
	 public void trackAction(String action3){
		 Analytics.trackAction(action3, null);
	 }
	 public void trackAction(String action3,HashMap<String, Object> contextData){
		 Analytics.trackAction(action3, contextData);
	 }
	 public void trackState(String screenName) {
		 Analytics.trackState(screenName, null); //null is associated data, varies by your implementation 
	 }
	 
	public void trackState(String screenName,HashMap<String, Object> contextData) {
		 Analytics.trackState(screenName, contextData);
	 }
	 public int getTrackingQueueSize()
	 {			 
		return (int) Analytics.getQueueSize();	 
	 }
	 public void trackingClearQueue()
	 {
		 Analytics.clearQueue();	
	 }
	 public String getVersion()
	 {
		 return Config.getVersion();
	 }
	 public void setChannel(String chn){
		 this.tempChannel=chn;
	 }
	 public void setDebugLogging(boolean flag){
		 //Set debug logging. When set true, logs all the messages.
		 Config.setDebugLogging(flag);
	 }
	 HashMap<String, Object> eVars=new HashMap<String,Object>();
	 public void setEvar(int i,String evar){
	 	 // setEvar(5, "x") stores key "eVar5" with value "x"; a repeated index overwrites the
	 	 // earlier value.
	 	 eVars.put("eVar"+i, evar);
	 }
	 public void setAppState(String appState){
		 this.tempAppState=appState;
		 eVars.clear();
	 }
	 
	 /**
	  * Later sources overwrite earlier ones on duplicate keys: data1, then data2, then staged
	  * eVars, then "channel". Hashtable rejects null values, so a null value in any map throws
	  * NullPointerException.
	  */
	 public void track(HashMap<String, Object> data1,HashMap<String, Object> data2){
		 Hashtable<String, Object> datas = new Hashtable<String, Object>();
		 Hashtable<String, Object> data1_warp = wrap(data1);
		 if (data1_warp != null) datas.putAll(data1_warp);
		 Hashtable<String, Object> data2_warp = wrap(data2);
		 if (data2_warp != null) datas.putAll(data2_warp);
		 if(eVars!=null)
		 {
			 Hashtable<String, Object> eVars_warp = wrap(eVars); 
			 if (eVars_warp != null) datas.putAll(eVars_warp);
		 }
		 if(!StringUtils.isEmpty(tempChannel)){
			 datas.put("channel", tempChannel);
		 }
		 Analytics.trackState(tempAppState, datas);
		 
		 // Staged values are reset after every send so they never carry into the next hit.
		 tempChannel=null;
		 tempAppState=null;
		 if(eVars!=null){
			 eVars.clear();
		 }
	 }
	 /**
	  * Null or empty input gives null so callers skip putAll.
	  */
	 private Hashtable<String, Object> wrap(Map<String, Object> data) {
		 if (data == null || data.isEmpty()) return null;
		 return new Hashtable<String, Object>(data);
	 }
	}
