package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the host: runs each test in a fresh app process, as a device boot does. Robolectric
 * keeps one sandbox (one class loader) for tests of the same configuration, so the app's and its
 * libraries' static state (singletons, the REST client's server address, the event bus) would
 * carry over from one test to the next; a distinct class-loader configuration per test gives
 * each its own.
 */
public class DeviceTestRunner extends RobolectricTestRunner {

    private static final Map<FrameworkMethod, Integer> PROCESSES = new HashMap<>();

    public DeviceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        Integer process;
        synchronized (PROCESSES) {
            process = PROCESSES.computeIfAbsent(method, m -> PROCESSES.size());
        }
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("standin.Process" + process)
                .build();
    }
}
