/*
 * A JUnit rule wrapped around each test. before resets the view-model factory's static, starts the
 * stub and sets the proxy properties. after clears those properties and stops the stub.
 */
package music.hjfggzs.top

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import stubs.StubServer

/**
 * Starts the stub music server (stubs/StubServer.kt) on a free port on 127.0.0.1 and points the
 * JVM's HTTP proxy at it, so the app's own URLs (http://music.example/..., http://updates.example/...)
 * reach the stub unchanged; after the test the proxy settings are cleared and the stub stopped.
 */
class StubServerRule(latestVersion: String = "1.1.9", forceUpdate: Boolean = false) : ExternalResource() {
    val stub = StubServer(latestVersion, forceUpdate)

    override fun before() {
        // AndroidViewModelFactory keeps the first Application it is given in a static; each test
        // has its own Application, whose settings and files the view models must read.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        // Port 0 lets the stub bind any free port, and start returns the port actually bound,
        // which the proxy settings use.
        val port = stub.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        // An empty list replaces the JVM's default exclusions, so no host bypasses the stub.
        System.setProperty("http.nonProxyHosts", "")
    }

    override fun after() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        System.clearProperty("http.nonProxyHosts")
        stub.stop()
    }
}
