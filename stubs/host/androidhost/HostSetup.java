/*
 * The host's part before each Application is created under Robolectric: install the stand-in
 * Android keystore. Robolectric finds it through META-INF/services on the test class path.
 */
package androidhost;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
    }
}
