// Stand-in plumbing: starts the stand-in server once before the first test of a test JVM (surefire `listener`),
// outside Robolectric's class loaders, so every test shares it.
package com.norletia.stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServerListener : RunListener() {
    override fun testRunStarted(description: Description?) { StubServer.start() }
    override fun testRunFinished(result: org.junit.runner.Result?) { StubServer.stop() }
}
