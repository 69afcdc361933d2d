/*
 * Works out which of the app's processes the code runs in, from that process's name.
 * getCurrentProcessName reads the name from /proc cmdline, falls back to ActivityManager, and
 * caches a non-empty result. browserProcessType classifies that name once, lazily, by comparing it
 * with the package name and matching the part after ":" against prefixes. The is… checks compare
 * against that cached type, so they need Global's app context to be ready on first use.
 */
package com.syrenor.spn

import android.app.ActivityManager
import android.content.Context
import android.os.Process

import java.io.FileInputStream

object BrowserProcess {

    /**
     * Empty means not found yet; an empty result is not cached, so the lookup is tried again on
     * the next call.
     */
    private var sCurrentProcessName = ""
    val browserProcessType by lazy {
        determineProcessType(
            Global.getAppContext().packageName,
            getCurrentProcessName(Global.getAppContext())
        )
    }

    /**
     * For suffix matching, only the Qos, FFmpeg and PushClient tags are compared; VPNBgProcess is
     * matched by the literal "bg", and determineProcessType never returns MainProcess.
     */
    enum class ProcessType(val tag: String) {
        UnkownProcess("unkown"), MainProcess("main"), UiProcess("com.download.ytb"), VPNBgProcess("vpnbg"), QosProcess(
            "qos"
        ),
        FFmpegProcess("ffp"), PushClientProcess("PushClient")
    }

    fun isUiProcess(): Boolean {
        return ProcessType.UiProcess == browserProcessType;
    }

    fun isQosProcess(): Boolean {
        return ProcessType.QosProcess == browserProcessType;
    }

    fun isFFmpegProcess(): Boolean {
        return ProcessType.FFmpegProcess == browserProcessType;
    }


    fun isUnkownProcess(): Boolean {
        return ProcessType.UnkownProcess == browserProcessType;
    }

    private fun determineProcessType(
        appId: String,
        currentProcessName: String
    ): ProcessType {
        // Example: "com.example:qos1" splits into "com.example" and "qos1" and gives QosProcess. A
        // name ending in ":" loses its empty last piece, and an empty name leaves no pieces and
        // gives UnkownProcess.
        val names = currentProcessName.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (names.isEmpty()) {
            return ProcessType.UnkownProcess
        }

        if (names.size == 1 && names[0] == appId) {
            return ProcessType.UiProcess
        }

        // The prefixes are tried in order with "bg" first. A suffix matching none of them, another
        // package, or three or more pieces falls through to UnkownProcess.
        if (names.size == 2 && names[0] == appId) {
            if (names[1].startsWith("bg")) {
                return ProcessType.VPNBgProcess
            } else if (names[1].startsWith(ProcessType.QosProcess.tag)) {
                return ProcessType.QosProcess
            } else if (names[1].startsWith(ProcessType.FFmpegProcess.tag)) {
                return ProcessType.FFmpegProcess
            } else if (names[1].startsWith(ProcessType.PushClientProcess.tag)) {
                return ProcessType.PushClientProcess
            }

        }
        return  ProcessType.UnkownProcess
    }



    /**
     * @param context
     * @return 当前进程名
     */
    fun getCurrentProcessName(context: Context): String {
        if (sCurrentProcessName.isEmpty()) {
            sCurrentProcessName = getProcessNameByCommandLine()
            if (sCurrentProcessName.isEmpty()) {
                sCurrentProcessName = getProcessNameByActivityManager(context)
            }
        }

        return sCurrentProcessName
    }

    /**
     * @return 通过cmdline获取进程名
     */
    private fun getProcessNameByCommandLine(): String {
        // Only the first 128 bytes are read, so a longer name is cut short.
        val buffer = ByteArray(128)
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream("/proc/" + Process.myPid() + "/cmdline")
            val length = inputStream.read(buffer)
            if (length > 0) {
                var endIndex = length
                for (i in 0 until length) {
                    // Stops at the first byte from -127 to 0, which includes the NUL that ends the
                    // name in cmdline.
                    if (buffer[i] > Byte.MIN_VALUE.toInt() && buffer[i] <= 0) {
                        endIndex = i
                        break
                    }
                }
                // Bytes are decoded with the platform default charset.
                return String(buffer, 0, endIndex)
            }
        } catch (t: Throwable) {
            // ignore
        } finally {
            try {
                // Closing runs in finally, whether the read succeeded or threw.
                inputStream?.close()
            } catch (t: Throwable) {
                // ignore
            }
        }

        return ""
    }

    /**
     * @param context
     * @return 通过ActivityManager获取进程名
     */
    private fun getProcessNameByActivityManager(context: Context): String {
        val pid = Process.myPid()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (activityManager != null) {
            val processes = activityManager.runningAppProcesses
            if (processes != null) {
                // Looks for the running process whose pid is ours; no match, or a null list, gives
                // "".
                for (process in processes) {
                    if (process.pid == pid) {
                        return process.processName
                    }
                }
            }
        }

        return ""
    }

}
