/*
 * Runs an FFmpeg binary shipped in the app's native library directory. health() starts it with
 * -version, allows eight seconds, and reports readiness along with the first output line.
 * transcode() builds an MP3 encode command from a TranscodeExecutionPlan, can embed a cover image
 * and ID3 tags, and writes to a staging path. It polls the process so that a thread interrupt or
 * the pause callback can kill it. Both methods report failures as result objects; the exception is
 * transcode's require, which throws when the source is missing.
 */
package br.com.evsavo.ninaplayer.transcode

import android.content.Context
import br.com.evsavo.ninaplayer.core.transcode.TranscodeExecutionPlan
import java.io.File
import java.util.concurrent.TimeUnit

class FfmpegExecutable(private val context: Context) {
    companion object {
        const val BINARY_NAME = "libninaplayer_ffmpeg.so"
    }

    /**
     * The path is resolved again on each access, so it follows wherever the installer extracted
     * the native libraries.
     */
    private val binary: File
        get() = File(context.applicationInfo.nativeLibraryDir, BINARY_NAME)

    fun health(): FfmpegHealth {
        val file = binary
        if (!file.isFile) return FfmpegHealth(false, null, "embedded FFmpeg binary missing")
        return runCatching {
            val process = ProcessBuilder(file.absolutePath, "-version")
                .redirectErrorStream(true)
                .start()
            val completed = process.waitFor(8, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return FfmpegHealth(false, null, "FFmpeg health probe timed out")
            }
            // Output is read only after the process exits and is capped at 2000 characters. The
            // first line becomes versionLine.
            val output = process.inputStream.bufferedReader().use { it.readText().take(2000) }
            FfmpegHealth(process.exitValue() == 0, output.lineSequence().firstOrNull(), output)
        }.getOrElse { error ->
            FfmpegHealth(false, null, "${error::class.java.simpleName}: ${error.message}")
        }
    }

    fun transcode(
        plan: TranscodeExecutionPlan,
        policyShouldPause: () -> Boolean = { false },
    ): FfmpegExecutionResult {
        val source = File(plan.sourcePath)
        require(source.isFile) { "Source audio is missing: ${plan.sourcePath}" }
        val output = File(plan.stagingOutputPath)
        // Any earlier output and log are removed first, so a stale file cannot pass the success
        // check below. The log is written next to the output as ffmpeg.log.
        output.parentFile?.mkdirs()
        output.delete()
        val logFile = File(output.parentFile, "ffmpeg.log").also { it.delete() }
        val arguments = mutableListOf<String>()
        arguments += binary.absolutePath
        arguments += listOf(
            "-hide_banner",
            "-nostdin",
            "-loglevel",
            "warning",
            "-y",
            "-i",
            source.absolutePath,
        )
        // Artwork is used only when the path names an existing file. That file becomes input 1 and
        // its first video stream is mapped as the cover; otherwise video is dropped with -vn.
        val artwork = plan.metadata.artworkPath?.let(::File)?.takeIf { it.isFile }
        if (artwork != null) {
            arguments += listOf("-i", artwork.absolutePath, "-map", "0:a:0", "-map", "1:v:0")
        } else {
            arguments += listOf("-map", "0:a:0", "-vn")
        }
        arguments += listOf("-c:a", "libmp3lame", "-b:a", "${plan.profile.bitrateKbps}k")
        plan.profile.sampleRateHz?.let { arguments += listOf("-ar", it.toString()) }
        if (artwork != null) {
            arguments += listOf(
                "-c:v",
                "mjpeg",
                "-disposition:v:0",
                "attached_pic",
            )
            arguments += listOf(
                "-metadata:s:v",
                "title=Album cover",
                "-metadata:s:v",
                "comment=Cover (front)",
            )
        }
        // Writes ID3v2.3 plus a v1 tag. Album and date are added only when the plan supplies them.
        arguments += listOf("-id3v2_version", "3", "-write_id3v1", "1")
        arguments += listOf("-metadata", "title=${plan.metadata.title}")
        arguments += listOf("-metadata", "artist=${plan.metadata.artist}")
        plan.metadata.album?.let { arguments += listOf("-metadata", "album=$it") }
        plan.metadata.year?.let { arguments += listOf("-metadata", "date=$it") }
        arguments += output.absolutePath

        // Both stdout and stderr go to the log file, so no pipe has to be drained while FFmpeg
        // runs.
        val process = ProcessBuilder(arguments)
            .redirectErrorStream(true)
            .redirectOutput(logFile)
            .start()
        return try {
            var lastPolicyCheckNanos = System.nanoTime()
            while (true) {
                // Polls every 500 ms so an interrupt is noticed quickly. The pause policy is
                // checked at most once every 2 seconds, so the first check happens roughly 2 s
                // after launch.
                val completed = process.waitFor(500, TimeUnit.MILLISECONDS)
                if (completed) break
                // An interrupt or a pause request both follow the same steps: kill the process,
                // wait up to 2 s, delete the partial output, and return exitCode -1 with a stop
                // reason.
                if (Thread.currentThread().isInterrupted) {
                    process.destroyForcibly()
                    process.waitFor(2, TimeUnit.SECONDS)
                    output.delete()
                    return FfmpegExecutionResult(
                        ok = false,
                        exitCode = -1,
                        outputPath = null,
                        log = readLog(logFile),
                        stopReason = FfmpegStopReason.INTERRUPTED,
                    )
                }
                val now = System.nanoTime()
                if (now - lastPolicyCheckNanos >= TimeUnit.SECONDS.toNanos(2)) {
                    lastPolicyCheckNanos = now
                    if (policyShouldPause()) {
                        process.destroyForcibly()
                        process.waitFor(2, TimeUnit.SECONDS)
                        output.delete()
                        return FfmpegExecutionResult(
                            ok = false,
                            exitCode = -1,
                            outputPath = null,
                            log = readLog(logFile),
                            stopReason = FfmpegStopReason.POLICY,
                        )
                    }
                }
            }
            val exitCode = process.exitValue()
            val log = readLog(logFile)
            // Success requires exit code 0 and a non-empty output file. Otherwise the output is
            // deleted, and a blank log is replaced with the exit-code message.
            if (exitCode == 0 && output.isFile && output.length() > 0L) {
                FfmpegExecutionResult(true, exitCode, output.absolutePath, log)
            } else {
                output.delete()
                FfmpegExecutionResult(
                    ok = false,
                    exitCode = exitCode,
                    outputPath = null,
                    log = log.ifBlank { "FFmpeg exited with $exitCode" },
                )
            }
        } catch (error: InterruptedException) {
            // Sets the interrupt flag again, because the InterruptedException cleared it, so
            // callers can still see it.
            Thread.currentThread().interrupt()
            process.destroyForcibly()
            runCatching { process.waitFor(2, TimeUnit.SECONDS) }
            output.delete()
            FfmpegExecutionResult(
                ok = false,
                exitCode = -1,
                outputPath = null,
                log = readLog(logFile),
                stopReason = FfmpegStopReason.INTERRUPTED,
            )
        } finally {
            // This runs after readLog in every branch, so the log text is captured before the file
            // is deleted.
            logFile.delete()
        }
    }

    /**
     * Returns at most the last 16,000 characters. A missing file or a read failure gives an empty
     * string.
     */
    private fun readLog(file: File): String = runCatching {
        if (file.isFile) {
            file.readText().takeLast(16_000)
        } else {
            ""
        }
    }.getOrDefault("")
}
