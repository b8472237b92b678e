/*
 * Groups the staging directory, checkpoint file and control file of one download.
 */
package br.com.evsavo.ninaplayer.download

import java.io.File

data class DownloadRuntimePaths(
    val stagingDir: File,
    val checkpointFile: File,
    val controlFile: File,
)
