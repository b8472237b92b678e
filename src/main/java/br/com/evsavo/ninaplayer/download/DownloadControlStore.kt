package br.com.evsavo.ninaplayer.download

import android.content.Context
import br.com.evsavo.ninaplayer.core.download.DownloadCheckpoint
import br.com.evsavo.ninaplayer.core.download.DownloadControlAction
import br.com.evsavo.ninaplayer.core.download.DownloadJobId
import br.com.evsavo.ninaplayer.core.download.DownloadProgress
import java.io.File
import org.json.JSONObject

/**
 * The files one download shares with the runtime: the control file the app writes (RUN, PAUSE or
 * CANCEL) and the checkpoint the runtime writes back while it copies into the staging folder.
 */
class DownloadControlStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "downloads")

    fun paths(id: DownloadJobId): DownloadRuntimePaths {
        val dir = File(root, id.value)
        return DownloadRuntimePaths(
            stagingDir = File(dir, "staging"),
            checkpointFile = File(dir, "checkpoint.json"),
            controlFile = File(dir, "control.json"),
        )
    }

    /**
     * Written to a temporary file and renamed, so the runtime never reads half a command.
     */
    fun signal(id: DownloadJobId, action: DownloadControlAction, reason: String? = null) {
        val file = paths(id).controlFile
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(
            JSONObject()
                .put("jobId", id.value)
                .put("action", action.name)
                .put("reason", reason)
                .put("updatedAtMillis", System.currentTimeMillis())
                .toString(),
        )
        if (!temp.renameTo(file)) {
            file.writeText(temp.readText())
            temp.delete()
        }
    }

    /**
     * Null while the runtime has written no checkpoint, or when it cannot be read yet.
     */
    fun readProgress(id: DownloadJobId): DownloadProgress? {
        val file = paths(id).checkpointFile
        if (!file.isFile) return null
        val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        val checkpoint = DownloadCheckpoint(
            sourceUrl = json.optString("sourceUrl"),
            bytesDownloaded = json.optLong("bytesDownloaded", 0L),
            totalBytes = if (json.has("totalBytes") && !json.isNull("totalBytes")) json.optLong("totalBytes") else null,
            partialFileUri = json.optString("partialFileUri").takeIf { it.isNotBlank() },
        )
        return DownloadProgress(
            bytesDownloaded = checkpoint.bytesDownloaded,
            totalBytes = checkpoint.totalBytes,
            partialPath = checkpoint.partialFileUri,
        )
    }

    /** A cancelled job keeps nothing: partial bytes, checkpoint and control file go. */
    fun cleanupCancelled(id: DownloadJobId) {
        File(root, id.value).deleteRecursively()
    }

    /** Once the MP3 is published, the source in staging and the runtime's files are no longer needed. */
    fun cleanupFinished(id: DownloadJobId) {
        File(root, id.value).deleteRecursively()
    }
}
