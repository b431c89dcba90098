package com.talleto.skin;

import com.quavavex.ipcsdk.Dllipcsdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the JNI class Dllipcsdk (and its callback interfaces) with the normal class loader instead
 * of each Robolectric sandbox class loader, so native-lib is loaded once per JVM.
 */
public class SkinTestRunner extends RobolectricTestRunner {
    public SkinTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A JNI library can be bound to only one class loader per JVM, so a sandbox loading its
        // own Dllipcsdk would fail. The callback interfaces must come from the same loader as
        // Dllipcsdk.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(Dllipcsdk.class)
                .doNotAcquireClass(Dllipcsdk.CBRawData.class)
                .doNotAcquireClass(Dllipcsdk.CBCmdData.class)
                .build();
    }
}
