/*
 * Stand-in for Play Core's task listener (in-app review needs the Play Store).
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
