/*
 * Opens a URL or an existing local file in an installed viewer app, using the Context kept from
 * construction both to launch the viewer and to show toasts when the target cannot be resolved or
 * no app can handle it.
 */
package com.hp.eos.android.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.hp.eos.android.utils.MimeTypeUtils;

import java.io.File;

public class LUA_DocumentPreviewServiceImpl implements IService {
	
	private Context context;
	
	public LUA_DocumentPreviewServiceImpl(Context context){
		super();
		this.context = context;
	}

	@Override
	public boolean singleton() {
		return true;
	}
	
	public void preview(String path){
		
		Uri uri = null;
		if(URLUtil.isValidUrl(path)){
			uri = Uri.parse(path);
		}else {
			File file = new File(path);
			if(file.exists()){
				uri = Uri.fromFile(file);
			}
		}
		
		if(uri == null){
			Toast.makeText(context, "Unknown uri for preview.", Toast.LENGTH_SHORT).show();
		}else {
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String type = MimeTypeUtils.getMimeType(uri.getPath());
			intent.setDataAndType(uri, type);
			// NEW_TASK is required when the stored Context is not an Activity; the MIME type is
			// worked out from the URI path alone.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}

		}
	
	}

}
