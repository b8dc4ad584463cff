package android.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are the views of the given platform fragments. A page entering the
 * pager adds its fragment to the pager (or attaches it again), a page leaving it detaches the
 * fragment; the changes of one update go into one transaction, committed in finishUpdate.
 */
public class FragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentTransaction mCurTransaction = null;

	public FragmentPagerAdapter(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}

	public void addFragment(Fragment fragment) {
		mFragments.add(fragment);
	}

	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();

		final Fragment fragment = mFragments.get(position);

		if (fragment.isDetached()) {
			mCurTransaction.attach(fragment);
		} else {
			// A page fragment that the manager restored from a previous instance holds this tag;
			// it gives way to the fragment the adapter was given.
			final String tag = "pager:" + container.getId() + ":" + position;
			final Fragment restored = mFragmentManager.findFragmentByTag(tag);

			if (restored != null && restored != fragment)
				mCurTransaction.remove(restored);

			mCurTransaction.add(container.getId(), fragment, tag);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();

		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			// The pager looks for the pages' views right after the update.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
