package com.hp.eos.android.service;

/**
 * 异步上传服务: values posted by route are queued and sent to the server later in one gzip batch.
 * Callers use the shared uploadService instance.
 */
public interface UploadService {
	UploadService uploadService = new UploadServiceImpl();

	/**
	 * Schedules one upload of the queue after delay seconds.
	 */
	void asyncUpload(double delay);

	/**
	 * Queues value under route with postId (a new id when empty).
	 */
	boolean asyncPostRoute(String route, String value, String postId);
}
