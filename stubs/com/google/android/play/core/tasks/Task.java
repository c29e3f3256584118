/*
 * Stand-in for Play Core's Task (in-app review needs the Play Store): a task that is already
 * complete, so a listener added to it is called at once.
 */
package com.google.android.play.core.tasks;

public class Task<T> {

	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return true;
	}

	public T getResult() {
		return result;
	}
}
