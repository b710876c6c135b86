package com.zalnotec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered and removed by touch. A press on a row that is released
 * over another row calls DropListener.drop(from, to); a fling that is more sideways than upright
 * calls RemoveListener.remove with the row it started on; a release on the row it started on is a
 * plain tap. While a row is held the list scrolls only when the finger nears its top or bottom
 * edge.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private GestureDetector mGestureDetector;
	private int mDragPos = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				int which = pointToPosition((int) e1.getX(), (int) e1.getY());
				if (mRemoveListener == null || which == INVALID_POSITION || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				mRemoveListener.remove(which);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flung = mGestureDetector.onTouchEvent(ev);
		int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pos;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragPos == INVALID_POSITION) {
				break;
			}
			int edge = getHeight() / 8;
			if (ev.getY() < edge) {
				smoothScrollBy(-edge, 100);
			} else if (ev.getY() > getHeight() - edge) {
				smoothScrollBy(edge, 100);
			}
			return true;
		case MotionEvent.ACTION_UP:
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			if (from == INVALID_POSITION || (pos == from && !flung)) {
				break;
			}
			if (!flung && pos != INVALID_POSITION && mDropListener != null) {
				mDropListener.drop(from, pos);
			}
			// The list saw the press but not the drag: cancel it so no tap or long press follows.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragPos = INVALID_POSITION;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
