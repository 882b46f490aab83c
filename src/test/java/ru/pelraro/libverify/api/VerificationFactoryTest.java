/*
 * Exercises the verification library's Dagger graph in two ways. The first uses the graph
 * VerificationFactory initializes and hands out: each scoped getter returns one shared instance,
 * and the task runner runs submitted work. The second uses a fresh component, whose
 * NetworkRegistry switches NetworkStateReceiver on while a holder is registered and off after.
 */
package ru.pelraro.libverify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.verify.core.device.NetworkRegistry;
import ru.pelraro.verify.core.di.AppComponent;
import ru.pelraro.verify.core.di.AppModule;
import ru.pelraro.verify.core.di.DaggerAppComponent;
import ru.pelraro.verify.core.utils.network.NetworkStateReceiver;

/** The verification library's object graph as MainApplication starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerificationFactoryTest {

    @Test
    public void graphSharesScopedInstancesAndRunsTasks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VerificationFactory.setDisableSimDataSend(context, false);
        VerificationFactory.initialize(context);
        AppComponent component = VerificationFactory.getComponent(context);
        // Calling each getter twice must give the same object back.
        assertSame(component.getMessageDispatcher(), component.getMessageDispatcher());
        assertSame(component.getTaskRunner(), component.getTaskRunner());
        assertSame(component.getNetworkRegistry(), component.getNetworkRegistry());

        CountDownLatch ran = new CountDownLatch(1);
        component.getTaskRunner().run(ran::countDown);
        // await returns false if countDown does not come within five seconds, which fails the
        // test; the task may run on another thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void networkReceiverIsEnabledWhileAHolderWaits() {
        Context context = RuntimeEnvironment.getApplication();
        // A new component, built apart from the one VerificationFactory keeps, so its registry is
        // not shared with the other test.
        NetworkRegistry registry = DaggerAppComponent.builder().setModule(new AppModule(context)).build().getNetworkRegistry();
        ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
        PackageManager pm = context.getPackageManager();
        Object holder = new Object();

        // The holder object is the key later given to unregister.
        registry.register(holder, false, 1);
        // Robolectric's package manager keeps the enabled state the registry sets, so it can be
        // read back here.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        registry.unregister(holder);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
