/*
 * Mutable float rectangle holding an origin (x, y) and a size. union, offsetCopy and scale build
 * new instances, while setSize, setRect and offset change this one in place. equals compares all
 * four fields with exact float equality.
 */
package com.hp.eos.android.adapter;

public final class ERect implements Cloneable{
	public float x, y, width, height;
	
	public ERect(){
		
	}
	
	public ERect(float x, float y, float w, float h){
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
	}
	
	public ERect(ERect another){
		this.x = another.x;
		this.y = another.y;
		this.width = another.width;
		this.height =another.height;
	}
	
	public ESize getSize(){
		return new ESize(this.width, this.height);
	}
	public void setSize(ESize size){
		this.width = size.width;
		this.height = size.height;
	}
	
	public void setRect(ERect r){
		this.x = r.x;
		this.y = r.y;
		this.width = r.width;
		this.height = r.height;
	}
	

	/**
	 * Returns the smallest rectangle covering both; e.g. {0,0,2,2} with {1,1,3,3} gives min (0,0)
	 * and max (4,4), so {0,0,4,4}.
	 */
	public ERect union(ERect other) {
		float minX = Math.min(other.x, this.x);
		float minY = Math.min(other.y, this.y);
		float maxX = Math.max(other.x+other.width, this.x+this.width);
		float maxY = Math.max(other.y+other.height, this.y+this.height);
		
		float w = maxX-minX;
		float h = maxY-minY;
		
		return new ERect(minX, minY, w, h);
	}
	
    public String toString(){
    	return String.format("{%1.3f,%1.3f,%1.3f,%1.3f}", x, y, width, height);
    }

	public void offset(float deltaX, float deltaY) {
		this.x += deltaX;
		this.y += deltaY;
	}
	
	public ERect offsetCopy(float deltaX, float deltaY){
		return new ERect(this.x+deltaX, this.y+deltaY, this.width, this.height);
	}
	
	/**
	 * The origin is multiplied too, so scaling is about (0,0), not about this rectangle's own
	 * corner; e.g. {1,1,2,2} scaled by 2 gives {2,2,4,4}.
	 */
	public ERect scale(float scaleX, float scaleY){
		return new ERect(this.x * scaleX, this.y * scaleY, this.width * scaleX, this.height * scaleY);
	}
	
	public boolean equals (Object object) {
		boolean success = (object == this);
		
		if (!success && (object instanceof ERect)) {
			ERect rhs = (ERect)object;
			success = ( this.x == rhs.x ) 
							&& (this.y == rhs.y)
							&& (this.width == rhs.width) 
							&& (this.height == rhs.height);
		}
		
		return success;
	}

	@Override
	public int hashCode() {
		// Product of the four fields truncated to int, so any rectangle with a zero field hashes
		// to 0, and rectangles that are equal give the same hash.
		return (int)(x*y*width*height);
	}
}
