/*
 * Supplies the application's Ut2Controller through the untyped Supplier interface; get() delegates
 * to provideComponent(), which asks MainApplication.getHttpEngine() on each call.
 */
package ru.ok.streamer.app;

import ru.ok.android.storage.Ut2Controller;
import ru.ok.android.util.function.Supplier;

public class MainApplicationComponentProvider implements Supplier
{
    final MainApplication application;

    @Override
	public Object get()
    {
        return provideComponent();
    }

	public MainApplicationComponentProvider(MainApplication application)
	{
		this.application = application;
	}

    public Ut2Controller provideComponent()
    {
        return application.getHttpEngine();
    }
}
