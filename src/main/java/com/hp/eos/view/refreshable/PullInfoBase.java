package com.hp.eos.view.refreshable;

/**
 * The widget side of a pull-to-refresh view: it supplies the drag-down view and the distances, and
 * receives the pull events.
 */
public interface PullInfoBase {

	/**
	 * Hands the widget the header that its drag-down view goes into.
	 */
	void setLoadingLayout(LoadingLayout layout);

	/**
	 * Pull distance in pixels that arms a refresh.
	 */
	int getDragDownMinMovement();

	/**
	 * Height in pixels of the drag-down view, the furthest the content can be pulled.
	 */
	int getPullMaxScoller();

	/**
	 * Asks the widget to build its drag-down view and add it to the loading layout.
	 */
	void getPullDragDownView();

	/**
	 * The pull crossed the arming distance (true) or went back under it (false).
	 */
	void onDragDownStateChange(boolean state);

	/**
	 * The refresh starts.
	 */
	void onDragDownAction(boolean state);
}
