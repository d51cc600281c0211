package com.valvivia.android.radar.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid of numRows rows that scrolls horizontally. Cells are filled column by column: position p
 * sits in column p / numRows, row p % numRows. A column is columnWidth wide and a row rowHeight
 * high; when either is not set (0) the widest or tallest cell of that column or row decides.
 * Every cell is built from the adapter when the adapter is set or its data changes.
 */
public class HorizontalGridView extends HorizontalAdapterView<ListAdapter> {

	private ListAdapter mAdapter = null;
	private int mNumRows = 1;
	private int mRowHeight = 0;
	private int mColumnWidth = 0;

	private final Grid mGrid;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillGrid();
		}

		@Override
		public void onInvalidated() {
			fillGrid();
		}
	};

	private final OnClickListener mCellClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is read at click time, so it stays right after the data changes.
			int position = mGrid.indexOfChild(v);
			if (position >= 0 && mAdapter != null && position < mAdapter.getCount()) {
				performItemClick(v, position, mAdapter.getItemId(position));
			}
		}
	};

	public HorizontalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGrid = new Grid(context);
		addView(mGrid, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		if (adapter != mAdapter) {
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		fillGrid();
	}

	public void setNumRows(int numRows) {
		mNumRows = Math.max(1, numRows);
		mGrid.requestLayout();
	}

	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		mGrid.requestLayout();
	}

	public void setColumnWidth(int columnWidth) {
		mColumnWidth = columnWidth;
		mGrid.requestLayout();
	}

	/**
	 * Rebuilds every cell from the adapter. The cell that stood at a position is offered back to
	 * getView as its convertView.
	 */
	private void fillGrid() {
		int oldCount = mGrid.getChildCount();
		View[] oldCells = new View[oldCount];
		for (int i = 0; i < oldCount; i++) {
			oldCells[i] = mGrid.getChildAt(i);
		}
		mGrid.removeAllViews();

		int count = (mAdapter != null) ? mAdapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			View cell = mAdapter.getView(i, (i < oldCount) ? oldCells[i] : null, mGrid);
			cell.setOnClickListener(mCellClickListener);
			mGrid.addView(cell);
		}
	}

	/** The single child of the scroll view, holding the cells. */
	private class Grid extends ViewGroup {

		private int[] mColumnWidths = new int[0];
		private int[] mRowHeights = new int[0];

		Grid(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int count = getChildCount();
			int numColumns = (count + mNumRows - 1) / mNumRows;
			mColumnWidths = new int[numColumns];
			mRowHeights = new int[mNumRows];

			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				child.measure(cellSpec(mColumnWidth, lp.width), cellSpec(mRowHeight, lp.height));
				int column = i / mNumRows;
				int row = i % mNumRows;
				mColumnWidths[column] = Math.max(mColumnWidths[column], (mColumnWidth > 0) ? mColumnWidth : child.getMeasuredWidth());
				mRowHeights[row] = Math.max(mRowHeights[row], (mRowHeight > 0) ? mRowHeight : child.getMeasuredHeight());
			}

			int width = getPaddingLeft() + getPaddingRight();
			for (int w : mColumnWidths) {
				width += w;
			}
			int height = getPaddingTop() + getPaddingBottom();
			for (int h : mRowHeights) {
				height += h;
			}
			setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
		}

		/** A fixed cell size wins, then a fixed size of the cell's own; otherwise it wraps. */
		private int cellSpec(int fixedSize, int lpSize) {
			if (fixedSize > 0) {
				return MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY);
			}
			if (lpSize >= 0) {
				return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
			}
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int count = getChildCount();
			int x = getPaddingLeft();
			for (int column = 0; column < mColumnWidths.length; column++) {
				int y = getPaddingTop();
				for (int row = 0; row < mRowHeights.length; row++) {
					int i = column * mRowHeights.length + row;
					if (i >= count) {
						break;
					}
					View child = getChildAt(i);
					if (child.getVisibility() != GONE) {
						child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
					}
					y += mRowHeights[row];
				}
				x += mColumnWidths[column];
			}
		}
	}
}
