// Stand-in plumbing: starts the stand-in server once before the first test of a test JVM (surefire `listener`),
// outside Robolectric's class loaders, so every test shares it.
package com.norletia.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        // Tests that need no outside server still run when it can't start (e.g. port 443 not ours to bind).
        runCatching { StubServer.start() }.onFailure { System.err.println("Stand-in server not started: $it") }
    }
    override fun testRunFinished(result: org.junit.runner.Result?) { StubServer.stop() }
}
