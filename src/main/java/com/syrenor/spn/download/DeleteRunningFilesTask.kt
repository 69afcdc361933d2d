package com.syrenor.spn.download

/**
 * Deletes the files of tasks that were running when removed. DownloadManager runs it 1.5 s late,
 * so the cancelled transfer has stopped writing first.
 */
class DeleteRunningFilesTask(paths: List<String>) : DeleteFilesTask(paths)
