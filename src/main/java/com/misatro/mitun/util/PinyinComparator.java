/*
 * Orders SortModel items by their sort-letter strings but places "#" after every other value.
 * Equal letters return 0, so a stable sort keeps their original order.
 */
package com.misatro.mitun.util;

import com.misatro.mitun.entity.SortModel;

import java.util.Comparator;

/** 按首字母A-Z排序，"#"排最后 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String l1 = o1.getSortLetters(), l2 = o2.getSortLetters();
		if (l1.equals(l2)) {
			return 0;
		} else if ("#".equals(l1)) {
			return 1;
		} else if ("#".equals(l2)) {
			return -1;
		}
		return l1.compareTo(l2);
	}
}
