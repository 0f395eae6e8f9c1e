/*
 * Stand-in for Google Play services' Task (Google's push service cannot be reached here): a task that is
 * already complete with its result, with the members that the app calls.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return result != null;
	}

	public TResult getResult() {
		return result;
	}
}
