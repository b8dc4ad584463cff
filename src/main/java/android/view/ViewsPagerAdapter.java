/*
 * Serves the added views as pager pages: each page's object is its own view, added to the
 * container when the pager asks for it and removed when the pager drops it.
 */
package android.view;

import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are the given views, in the order they were added.
 */
public class ViewsPagerAdapter extends PagerAdapter {

	private final ArrayList<View> mViews = new ArrayList<View>();

	public void addView(View view) {
		mViews.add(view);
	}

	public View getView(int position) {
		return mViews.get(position);
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View view = mViews.get(position);
		// The view must have no parent here, or addView throws; destroyItem removes it first.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity is the whole test.
		return view == object;
	}
}
