package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.PageSandbox;

import java.util.Map;

/**
 * 图片裁剪服务: opens a crop editor on src; opt may give width, height and quality of the result.
 */
public interface ImageCropService {

	void crop(String src, PageSandbox pageSandbox, Map<String, Object> opt, OnCrop crop);

	/**
	 * onSuccess receives the path of the cropped image.
	 */
	static interface OnCrop {
		void onSuccess(String path);
	}
}
