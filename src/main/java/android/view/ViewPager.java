package android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's pager under the name the screens import. Its adapters are
 * FragmentPagerAdapter and ViewsPagerAdapter of this package.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
