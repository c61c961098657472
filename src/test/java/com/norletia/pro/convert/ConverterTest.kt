/*
 * Makes a one-second 440 Hz WAV with the ffmpeg binary, runs Converter to FLAC on it, and checks
 * the output's name, media kind and file signature.
 */
package com.norletia.pro.convert

import android.app.Application
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConverterTest {
    @Test fun wavToFlacThroughFfmpeg() {
        val ctx = RuntimeEnvironment.getApplication()
        val wav = File(ctx.cacheDir, "tone.wav")
        // Needs an ffmpeg executable on the PATH of the machine running the tests. The lavfi sine
        // source builds the input without any fixture file.
        val p = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", wav.absolutePath)
            .redirectErrorStream(true).start()
        // The merged output is drained before waitFor so that ffmpeg cannot stall on a full pipe.
        p.inputStream.readBytes(); p.waitFor()
        val res = Converter.run(ctx, Uri.fromFile(wav), "tone.wav", "audio/wav", ConvOpt(format = "flac"))
        assertEquals("tone (converted).flac", res.name)
        assertTrue(!res.isVideo && res.file.length() > 0)
        // A FLAC stream begins with the four ASCII bytes fLaC.
        assertEquals("fLaC", String(res.file.readBytes().copyOf(4)))
    }
}
