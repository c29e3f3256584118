/*
 * Stand-in for the push SDK's listener base (the SDK is not served): the XG push service hands
 * each text message to onTextMessage.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;

import com.tencent.android.tpush.XGPushTextMessage;

public class PushSdk {

	public abstract static class XgListener {
		public abstract void onTextMessage(Context context, XGPushTextMessage message);
	}
}
