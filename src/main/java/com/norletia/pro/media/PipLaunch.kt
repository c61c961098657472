package com.norletia.pro.media

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import java.lang.ref.WeakReference

/**
 * Regras de lançamento com o float ativo. A Activity só traduz
 * o Intent pra estes tipos.
 */
object PipLaunch {

    /** Referência fraca à Activity do float. */
    @Volatile
    var floating: WeakReference<Activity?>? = null

    /** A Activity passa o Intent inteiro; aqui ficamos com (action, cats, temDados). */
    fun isLauncher(i: Intent?): Boolean = i != null &&
        isLauncher(i.action, i.categories, i.data != null)

    /**
     * Se há um float vivo e o Intent chegou em outra instância, ele deve ser
     * entregue ao float (ações MAIN, VIEW ou nenhuma).
     */
    fun handOver(floatingAlive: Boolean, sameInstance: Boolean, action: String?): Boolean =
        floatingAlive && !sameInstance &&
            (action == null || action == Intent.ACTION_MAIN || action == Intent.ACTION_VIEW)

    /** Float ainda realmente em PiP. */
    fun live(): Activity? = floating?.get()?.takeIf {
        // A cleared reference yields null. If the PiP query throws, the activity is treated as not
        // in PiP.
        !it.isFinishing && !it.isDestroyed &&
            runCatching { it.isInPictureInPictureMode }.getOrDefault(false)
    }

    /** Traz a tarefa do float pra frente via ActivityManager. */
    fun bringToFront(ctx: Context, taskId: Int): Boolean = runCatching {
        // Any failure, including a null service, ends in false rather than an exception.
        val am = ctx.getSystemService(ActivityManager::class.java)
        // Only the first app task with a matching id is used. With no match the result is false.
        val t = am?.appTasks?.firstOrNull {
            runCatching {
                // API 29 and up read taskInfo.taskId. Older versions use the deprecated id field.
                if (Build.VERSION.SDK_INT >= 29) it.taskInfo.taskId == taskId
                else @Suppress("DEPRECATION") it.taskInfo.id == taskId
            }.getOrDefault(false)
        } ?: return false
        t.moveToFront(); true
    }.getOrDefault(false)

    /**
     * true = o Intent vindo do launcher OPERA COMO toque no ícone
     * (MAIN/LAUNCHER, sem dados). Intents com dados nunca contam.
     */
    fun isLauncher(action: String?, categories: Set<String>?, hasData: Boolean): Boolean =
        action == Intent.ACTION_MAIN && !hasData &&
            categories?.contains(Intent.CATEGORY_LAUNCHER) == true
}
