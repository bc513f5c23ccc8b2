// Stand-in for ShareSDK's entry class: nothing to initialise, sharing is done by OnekeyShare's dialog.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context, String appKey) {
	}
}
