/*
 * Builds a MenuItem2 list from a resource typed array whose entries point to other arrays: names,
 * icons and optional tooltips.
 */
package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;

import app.device.DeviceUtils;
import app.util.ItemList;

import java.util.ArrayList;
import java.util.List;

public final class MenuItemLoader {

	public static final ItemList loadMenuItems(int menuResId, Context context)
	{
		TypedArray typedArray = context.getResources().obtainTypedArray(menuResId);
		int[] strArrays = new int[typedArray.length()];
		for (int i = 0; i < typedArray.length(); i++) {
			strArrays[i] = typedArray.getResourceId(i, -1);
		}
		typedArray.recycle();
		// Entry 0 is the names string array and entry 1 the icons typed array, so menuResId must
		// hold at least two entries.
		int names = strArrays[0];
		int icons = strArrays[1];
		int tooltips = -1;
		// Tooltips need more than three entries. With exactly four on a device with the PC
		// feature, entry 3 is used, otherwise entry 2. For example, four entries on a non-PC
		// device give entry 2, and three entries give no tooltips.
		if (strArrays.length > 3) {
			tooltips = (DeviceUtils.hasPcFeature(context) && strArrays.length == 4) ?
				strArrays[3] :
				strArrays[2];
		}

		typedArray = context.getResources().obtainTypedArray(icons);
		final String[] str = context.getResources().getStringArray(names);
		int[] intArray = new int[typedArray.length()];
		for (int idx = 0; idx < typedArray.length(); idx++) {
			intArray[idx] = typedArray.getResourceId(idx, -1);
		}
		typedArray.recycle();

		final String[] tooltipStrs;
		if (tooltips != -1) {
			tooltipStrs = context.getResources().getStringArray(tooltips);
		} else {
			tooltipStrs = null;
		}

		List items = new ArrayList(intArray.length);
		for (int j = 0; j < str.length; ++j) {
			String tooltipStr = null;
			if (tooltipStrs != null) {
				tooltipStr = tooltipStrs[j];
			}
			// Each item's id is its icon resource id (-1 when missing), so the icon and tooltip
			// arrays need at least as many entries as names.
			items.add(new MenuItem2(str[j], intArray[j], tooltipStr));
		}
		return new ItemList(items);
	}
}
