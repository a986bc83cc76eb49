/*
 * Builds a VideoInfo from a JSON string through the map that JSONUtil produces; the private
 * constructor makes parse the only way to create an instance. When "simple" is true, only url is
 * read; otherwise the remaining fields are also filled from the map. grading and gradevalue stay
 * writable after parsing.
 */
package com.hp.marykay.channel.model;

import com.hp.eos.android.utils.JSONUtil;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 本类实现了JSON对象到Java对象的转换
 * 并提供了BEAN Getter方法
 *
 */
public class VideoInfo {
	private boolean simple;
	private String url;
	private String dbpath;
	private String id;
	private String title;
	private boolean isdown;
	private String filepath;
	private boolean grading;
	private float gradevalue;

	public static VideoInfo parse(String jsonString) {
		// 解析JSON
		Map<String, Object> map = JSONUtil.toHashMap(jsonString);
		// 实例化对象
		VideoInfo info = new VideoInfo();
		// Boolean.TRUE.equals treats a missing or non-Boolean "simple" as false, so such input
		// takes the full branch.
		info.simple = Boolean.TRUE.equals(map.get("simple"));
		info.url = (String) map.get("url");
		if (!info.isSimple()) {
			// In the full branch, dbpath, id, title, isdown and filepath must all be present,
			// because toString is called on each value without a null check.
			info.dbpath = map.get("dbpath").toString();
			info.id = map.get("id").toString();
			info.title = map.get("title").toString();
			// Any value whose text is not "0" counts as downloaded, for example "1".
			info.isdown = !map.get("isdown").toString().equals("0");
			info.filepath=map.get("filepath").toString();
			if(map.get("grading") == null || map.get("grading").toString().equals("0")) {
				info.grading=false;
			}else {
				info.grading=true;
			}
			// NumberUtils.toFloat returns 0.0f when the value is null or not a number.
			info.gradevalue=NumberUtils.toFloat((String)map.get("gradevalue"));
		}
		// 返回实例
		return info;
	}

	private VideoInfo() {
		
	}
	
	// BEAN get方法
	public String getDbPath() {
		return dbpath;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDown() {
		return isdown;
	}
	
	public String getFilePath() {
		return filepath;
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isGrading(){
		return grading;
	}
	
	public void setGrading(boolean isGrading){
		this.grading = isGrading;
	}
	
	public float getGradeValue(){
		return gradevalue;
	}
	
	public void setGradeValue(float gradeValue){
		this.gradevalue = gradeValue;
	}

	public boolean isSimple() {
		return simple;
	}


}
