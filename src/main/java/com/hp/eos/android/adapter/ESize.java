/*
 * Width and height pair whose shrink and scale return new sizes and leave this one unchanged;
 * shrink subtracts without clamping, so a result can go negative.
 */
package com.hp.eos.android.adapter;

public final class ESize {
	public float width, height;
	
	public ESize(float width, float height){
		this.width = width;
		this.height = height;
	}
	
	public ESize shrink(float deltaWidth, float deltaHeight){
		return new ESize(this.width - deltaWidth, this.height - deltaHeight);
	}
	
	public ESize scale(float scaleX, float scaleY){
		return new ESize(this.width * scaleX, this.height * scaleY);
	}
}
