/*
 * Looks up a list row's views once from ids given by position: text1, text2, hint and icon take
 * the first four, and any further ids fill custom in order.
 */
package com.ralnotro.player.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** Класс для оптимизации адаптера */
public class ViewHolder {
	public final TextView text1;
	public final TextView text2;
	public final TextView hint;
	public final ImageView icon;
	public final View custom[];
	public boolean playing=false;
	public ViewHolder(View root, final int... res) {
		text1 = res.length>=1 ? (TextView)root.findViewById(res[0]) : null;
		text2 = res.length>=2 ? (TextView)root.findViewById(res[1]) : null;
		hint = res.length>=3 ? (TextView)root.findViewById(res[2]) : null;
		icon = res.length>=4 ? (ImageView)root.findViewById(res[3]) : null;
		// Fewer ids leave the later fields null; custom is null with four or fewer ids, and six
		// ids give it length two.
		if (res.length-4>0) {
			custom = new View[res.length-4];
			for (int i=0; i<custom.length; ++i)
				custom[i] = root.findViewById(res[i+4]);
		} else custom = null;
	}
}
