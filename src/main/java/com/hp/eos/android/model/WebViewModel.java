/*
 * Models a web content widget: after the base merge, mergeFromModelData reads the source, the
 * source package and a set of boolean display flags. Each field changes only when its key is
 * present, and the rest is plain accessors.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class WebViewModel extends UIModel {

	private static final long serialVersionUID = 1L;
	
	//属性
	private String src;
	/**
	 * The only flag that starts true; the private flags start false.
	 */
	public boolean opaque = true;
	private String srcPackage;
	private boolean disableFormData;
	private boolean enablePlugin;
	private boolean zoomable;
	private boolean busyhidden;
	private boolean showBusy;
	
	@Override
	public void mergeFromModelData(ModelData data) {
		
		super.mergeFromModelData(data);
		
		if(data.has("src")){
			this.src = data.getString("src");
		}
		
		if(data.has("srcPackage")){
			this.srcPackage = data.getString("srcPackage");
		}
		
		if(data.has("zoomable")){
			// These two calls pass a fallback to getBoolean, false for zoomable and true for
			// showBusy, while the later flags use the one-argument form.
			this.zoomable = data.getBoolean("zoomable", false);
		}
		
		if(data.has("showBusy")){
			this.showBusy = data.getBoolean("showBusy", true);
		}
		
		if(data.has("disableFormData")){
			this.disableFormData = data.getBoolean("disableFormData");
		}
		
		if(data.has("enablePlugin")){
			this.enablePlugin = data.getBoolean("enablePlugin");
		}
		
		if(data.has("busyhidden")){
			this.busyhidden = data.getBoolean("busyhidden");
		}
		
		if(data.has("opaque")){
			opaque = data.getBoolean("opaque");
		}
		
	}

	public boolean isOpaque() {
		return opaque;
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getSrcPackage() {
		return srcPackage;
	}

	public void setSrcPackage(String srcPackage) {
		this.srcPackage = srcPackage;
	}

	public boolean isDisableFormData() {
		return disableFormData;
	}

	public void setDisableFormData(boolean disableFormData) {
		this.disableFormData = disableFormData;
	}

	public boolean isEnablePlugin() {
		return enablePlugin;
	}

	public void setEnablePlugin(boolean enablePlugin) {
		this.enablePlugin = enablePlugin;
	}

	public boolean isZoomable() {
		return zoomable;
	}

	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}

	public boolean isBusyhidden() {
		return busyhidden;
	}

	public void setBusyhidden(boolean busyhidden) {
		this.busyhidden = busyhidden;
	}
	
}
