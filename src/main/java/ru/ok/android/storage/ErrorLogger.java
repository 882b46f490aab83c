/*
 * Forwards native-network error reports to the controller's error log, passing the throwable first
 * and the message second.
 */
package ru.ok.android.storage;

import ru.ok.nativenet.ErrorReporter;

class ErrorLogger implements ErrorReporter.ErrorListener
{
	final Ut2Controller controller;

	public ErrorLogger(Ut2Controller controller)
	{
		this.controller = controller;
	}

	@Override
	public void onError(String message, Throwable e)
	{
		controller.logError(e, message);
	}
}
