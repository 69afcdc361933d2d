package com.syrenor.spn.activity

import android.content.Intent
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer

/**
 * Hands the permission and activity results of the browser's activities (TxActivity) to whoever
 * waits for them. Results are not kept for later observers.
 */
object ActivityObservable {

    data class RequestPermissionsResult(val requestCode: Int, val permissions: Array<String?>, val grantResults: IntArray)

    data class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

    private val permissionsResults = Observable<RequestPermissionsResult>().apply { sticky = false }
    private val activityResults = Observable<ActivityResult>().apply { sticky = false }

    @JvmName("addPermissionsObserver")
    fun addObserver(observer: Observer<RequestPermissionsResult, *>) = permissionsResults.addObserver(observer)

    @JvmName("removePermissionsObserver")
    fun removeObserver(observer: Observer<RequestPermissionsResult, *>) = permissionsResults.removeObserver(observer)

    @JvmName("addActivityResultObserver")
    fun addObserver(observer: Observer<ActivityResult, *>) = activityResults.addObserver(observer)

    @JvmName("removeActivityResultObserver")
    fun removeObserver(observer: Observer<ActivityResult, *>) = activityResults.removeObserver(observer)

    fun notifyRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionsResults.notifyObservers(
            RequestPermissionsResult(requestCode, Array<String?>(permissions.size) { permissions[it] }, grantResults))
    }

    fun notifyActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResults.notifyObservers(ActivityResult(requestCode, resultCode, data))
    }
}
