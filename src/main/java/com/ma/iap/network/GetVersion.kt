/*
 * Asks Google Play for app update info and reports either the available version code or a failure
 * through the two optional lambdas. The update task is requested once, when the object is built.
 * check() only attaches listeners to that task. Each lambda is read when its listener fires, so a
 * lambda that is still null drops that result.
 */
package com.ma.iap.network

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

/**
 * Проверка получения версии об обновлении
 * */
class GetVersion(context: Context) {

    private val appUpdateManager = AppUpdateManagerFactory.create(context)

    // Задача получения информации об обновлении
    private val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo

    fun check() {
        appUpdateInfoTask.addOnFailureListener {
            onGetError?.invoke()
        }
        // Передаём код доступной версии
        appUpdateInfoTask.addOnSuccessListener {
            onGetVersionCode?.invoke(it.availableVersionCode())
        }
    }

    var onGetError: (() -> Unit)? = null
    var onGetVersionCode: ((Int) -> Unit)? = null
}
