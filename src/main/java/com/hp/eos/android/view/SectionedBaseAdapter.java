package com.hp.eos.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Adapter of a sectioned list. The flat list holds, for each section, one header row followed by
 * the rows of that section: sections of 3 and 2 rows give header 0, rows 1-3, header 4, rows 5-6.
 * When the list turns options on, each row also carries an option view that is revealed by
 * swiping the row sideways.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_OPTION_ITEM = 2;

	/**
	 * Set by PinnedHeaderListView.setOptionEnable.
	 */
	boolean optionEnable;

	/**
	 * Row counts per section, read once after each data change: the counts may come from scripts,
	 * and the list asks for them many times per layout.
	 */
	private int[] sectionCounts;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * The option view of a row; its layout params give its size in pixels.
	 */
	public abstract View getOptionContentView(int position, int section, View convertView);

	/**
	 * Width in pixels of the option view of the row at the flat position.
	 */
	public abstract int getOptionContentWidth(int position, int section);

	/**
	 * Whether the row may be dragged to another place. No row can by default.
	 */
	public boolean getMoveAble(int section, int positionInSection) {
		return false;
	}

	private int[] getSectionCounts() {
		if (sectionCounts == null) {
			int count = getSectionCount();
			int[] counts = new int[count];
			for (int i = 0; i < count; i++) {
				counts[i] = getCountForSection(i);
			}
			sectionCounts = counts;
		}
		return sectionCounts;
	}

	/**
	 * Forgets the row counts, so they are read again.
	 */
	void resetCounts() {
		sectionCounts = null;
	}

	@Override
	public void notifyDataSetChanged() {
		resetCounts();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		resetCounts();
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int rows : getSectionCounts()) {
			count += rows + 1;
		}
		return count;
	}

	/**
	 * Section of the row at the flat position; a position past the end gives the last section.
	 */
	public int getSectionForPosition(int position) {
		int[] counts = getSectionCounts();
		int sectionStart = 0;
		for (int i = 0; i < counts.length; i++) {
			int sectionEnd = sectionStart + counts[i] + 1;
			if (position < sectionEnd) {
				return i;
			}
			sectionStart = sectionEnd;
		}
		return counts.length - 1;
	}

	/**
	 * Row within its section of the flat position; -1 for a section header.
	 */
	public int getPositionInSectionForPosition(int position) {
		int[] counts = getSectionCounts();
		int sectionStart = 0;
		for (int i = 0; i < counts.length; i++) {
			int sectionEnd = sectionStart + counts[i] + 1;
			if (position < sectionEnd) {
				return position - sectionStart - 1;
			}
			sectionStart = sectionEnd;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public Object getItem(int position) {
		if (isSectionHeader(position)) {
			return null;
		}
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		if (isSectionHeader(position)) {
			return -1;
		}
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			return TYPE_HEADER;
		}
		return optionEnable ? TYPE_OPTION_ITEM : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int positionInSection = getPositionInSectionForPosition(position);
		if (positionInSection == -1) {
			return getSectionHeaderView(section, convertView, parent);
		}
		if (!optionEnable) {
			return getItemView(section, positionInSection, convertView, parent);
		}

		OptionItemLayout row = convertView instanceof OptionItemLayout ? (OptionItemLayout) convertView
				: new OptionItemLayout(parent.getContext());
		// The old views are detached before they are handed back for reuse, since the adapter
		// gives them list layout params.
		row.removeAllViews();
		// The item first: the option view takes its height from the row's.
		View content = getItemView(section, positionInSection, row.content, parent);
		View option = getOptionContentView(positionInSection, section, row.option);
		ViewGroup.LayoutParams olp = option.getLayoutParams();
		FrameLayout.LayoutParams optionParams = new FrameLayout.LayoutParams(
				olp == null ? FrameLayout.LayoutParams.WRAP_CONTENT : olp.width,
				olp == null ? FrameLayout.LayoutParams.MATCH_PARENT : olp.height, Gravity.RIGHT | Gravity.TOP);
		row.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		row.addView(option, optionParams);
		row.content = content;
		row.option = option;
		row.optionWidth = olp == null ? 0 : olp.width;
		row.setSwipeOffset(0);
		return row;
	}

	/**
	 * A row with its option view. The option view waits beyond the right edge; a swipe offset
	 * moves the item left and brings the option view in after it.
	 */
	static class OptionItemLayout extends FrameLayout {

		View content;
		View option;
		int optionWidth;
		private float offset;

		OptionItemLayout(Context context) {
			super(context);
		}

		/**
		 * @param offset
		 *            from -width of the option view (open) to 0 (closed)
		 */
		void setSwipeOffset(float offset) {
			this.offset = offset;
			if (content != null) {
				content.setTranslationX(offset);
			}
			if (option != null) {
				option.setTranslationX(optionWidth + offset);
			}
		}

		float getSwipeOffset() {
			return offset;
		}
	}
}
