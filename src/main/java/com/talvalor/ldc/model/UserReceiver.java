package com.talvalor.ldc.model;

/**
 * Users arrive through onNext. The Cancelable passed to init lets the receiver stop the producing
 * operation when an error occurs.
 */
public interface UserReceiver {
	/**
	 * Called to pass the caller the means to cancel the current operation in
	 * case of errors
	 */
	public void init(Cancelable cancelable);
	public void onNext(User olUser);
	public void onCompleted();
	public void onError(Throwable error);
}
