/*
 * Builds a mail intent from a Lua-side map and shows a system chooser from the root activity so
 * the user picks the mail app. Recipient lists, subject, body and file attachments are copied from
 * the map only when present, and an argument that is not a HashMap is ignored without any message.
 */
package com.hp.eos.android.service;

import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.context.RuntimeContext;

import java.util.ArrayList;
import java.util.HashMap;

public class LUA_EmailServiceImpl implements IService {
	
	public LUA_EmailServiceImpl(){}
	
	@Override
	public boolean singleton() {
		return true;
	}
	
	public void send(Object obj){
		if(obj instanceof HashMap){
			HashMap msgs = (HashMap)obj;
			
			final Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
			myIntent.setType("plain/text");
			
			// Each address list is copied into a String array because the EMAIL, CC and BCC extras
			// are read as string arrays; every element must be a String or the cast fails.
			if(msgs.get("recipients")!=null){
				ArrayList<String> recipients = (ArrayList<String>)msgs.get("recipients");
				int len = recipients.size();
				String[] _recipients = new String[len];
				for(int i=0;i<len;i++){
					_recipients[i] = recipients.get(i); 
				}
				myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, _recipients);
			}
			if(msgs.get("ccrecipients")!=null){
				ArrayList<String> recipients = (ArrayList<String>)msgs.get("ccrecipients");
				int len = recipients.size();
				String[] _recipients = new String[len];
				for(int i=0;i<len;i++){
					_recipients[i] = recipients.get(i); 
				}
				myIntent.putExtra(android.content.Intent.EXTRA_CC, _recipients);
			}
			if(msgs.get("bccrecipients")!=null){
				ArrayList<String> recipients = (ArrayList<String>)msgs.get("bccrecipients");
				int len = recipients.size();
				String[] _recipients = new String[len];
				for(int i=0;i<len;i++){
					_recipients[i] = recipients.get(i); 
				}
				myIntent.putExtra(android.content.Intent.EXTRA_BCC, _recipients);
			}
			
			if(msgs.get("subject")!=null){
				myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, (String)msgs.get("subject"));
			}
			if(msgs.get("body")!=null){
				myIntent.putExtra(android.content.Intent.EXTRA_TEXT, (String)msgs.get("body"));
			}
			if(msgs.get("attachments")!=null){
				ArrayList<HashMap> attachments  = (ArrayList<HashMap>)msgs.get("attachments");
				int len = attachments.size();
				if(len>0){
					ArrayList<Uri> imageUris = new ArrayList<Uri>();

					for(int i=0;i<len;i++){
						HashMap atta = attachments.get(i);
						//暂时都按图片处理
						imageUris.add(Uri.parse("file://"+atta.get("data")));
					}
					myIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
					myIntent.setType("image/*");
					myIntent.setType("message/rfc822");
					myIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				}
			}
			// The chooser is started from the root activity, so that activity must exist when send
			// runs.
			Intent intent2chooser = Intent.createChooser(myIntent, "mail send");
			RuntimeContext.getRootActivity().startActivity(intent2chooser);
			 
		}
	}
}
