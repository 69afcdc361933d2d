/*
 * Builds query observers that mirror the download table, newest first by Lastmod, into a LiveData
 * list. Each change notification posts a list through ThreadPool.serialExecute, chosen by which of
 * the added, updated and removed batches are non-empty. An optional second LiveData gets each
 * updated record that reached Succeeded.
 */
package com.syrenor.spn.download

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.sysatro.chain.Chain

import us.zaltemex.common.utils.ThreadPool

class DownloadFileObserverHelper {
    companion object {
        /**
         * Same observer without per-item completion reports, since signleDone is passed as null.
         */
        fun buildObserver(
            downloadArray: List<DownloadItemData>,
            downloadItems: MutableLiveData<List<DownloadItemData>>,
            tag: String = "Download", clear: () -> Unit = {}
        ): DownloadItemDataDao.QueryObserver {
            return buildDownloadedObserver(downloadArray, downloadItems, null, tag, clear)
        }

        fun buildDownloadedObserver(
            downloadArray: List<DownloadItemData>,
            downloadItems: MutableLiveData<List<DownloadItemData>>,
            signleDone: MutableLiveData<DownloadItemData>?,
            tag: String,
            clear: () -> Unit
        ): DownloadItemDataDao.QueryObserver = object : DownloadItemDataDao.QueryObserver() {
            override fun initQuery(): Chain<Any, List<DownloadItemData>> =
                DaoUtils.getDownloadSession()
                    .downloadItemDataDao.queryBuilder()
                    .orderDesc(DownloadItemDataDao.Properties.Lastmod)
                    .cnList()

            override fun changed(
                added: List<DownloadItemData>,
                updated: List<DownloadItemData>,
                removed: List<DownloadItemData>
            ) {
                // allData is read once here, so every branch below posts the same snapshot.
                val sourceDataArray = allData
                if (sourceDataArray.isEmpty()) {
                    ThreadPool.serialExecute(Runnable {
                        downloadItems.postValue(emptyList())
                    })
                    // clear runs at once on the notifying thread, so it may run before the empty
                    // list is posted.
                    clear.invoke()
                    return
                }
                when {
                    updated.isNotEmpty() && added.isEmpty() && removed.isEmpty() -> {
                        ThreadPool.serialExecute(Runnable {
                            // Report every item that has just finished
                            updated.forEach {
                                if (it.status == DownloadItemData.Status.Succeeded) {
                                    // LiveData.value may only be set on the main thread; each
                                    // succeeded item gets its own post, so items finishing
                                    // together arrive as separate values in order.
                                    Handler(Looper.getMainLooper()).post { signleDone?.value = it }
                                }
                            }
                            downloadItems.postValue(sourceDataArray)
                        })
                    }
                    updated.isEmpty() && added.isNotEmpty() && removed.isEmpty() -> {
                        ThreadPool.serialExecute(Runnable {
                            downloadItems.postValue(sourceDataArray)
                        })
                    }
                    updated.isEmpty() && added.isEmpty() && removed.isNotEmpty() -> {
                        ThreadPool.serialExecute(Runnable {
                            // Only this case edits the current LiveData value instead of using
                            // allData: with value [A, B, C] and removed [B] it posts [A, C],
                            // matching by equals; before any value exists it posts an empty list.
                            downloadItems.postValue(
                                downloadItems.value?.filterNot { item -> removed.contains(item) } ?: emptyList()
                            )
                        })
                    }
                    else -> {
                        // Mixed batches, such as added plus removed, fall back to the full
                        // snapshot.
                        ThreadPool.serialExecute(Runnable {
                            downloadItems.postValue(sourceDataArray)
                        })
                    }
                }
            }
        }
    }
}
