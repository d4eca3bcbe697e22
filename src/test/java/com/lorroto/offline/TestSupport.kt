package com.lorroto.offline

import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * What Android does at process start and Robolectric skips (it runs no manifest providers): WorkManager's initialiser.
 * A new process also has no view-model factory left over that holds an earlier test's Application. Then MainActivity.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return ActivityScenario.launch(MainActivity::class.java).also { idle() }
}

fun ActivityScenario<MainActivity>.viewModel(): HospitalViewModel {
    lateinit var vm: HospitalViewModel
    onActivity { vm = ViewModelProvider(it)[HospitalViewModel::class.java] }
    return vm
}

/** Answers the permission dialog the activity last asked for with a refusal; gives the permissions it asked for. */
fun ActivityScenario<MainActivity>.refuseLastPermission(): List<String> {
    lateinit var asked: List<String>
    onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        asked = request.requestedPermissions.toList()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }
    return asked
}

/** Scrolls the screen's list to the node holding [text]; fails when there is none. */
fun SemanticsNodeInteractionsProvider.scrollTo(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

/** Every value [flow] takes from now on, each as it is set. */
fun <T> record(flow: StateFlow<T>): List<T> =
    mutableListOf<T>().also { seen -> CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { seen += it } } }

/** Runs the main looper, clock included, so delays, frames and posted callbacks happen. */
fun idle(seconds: Long = 5) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** Idles until [done] holds, for work that runs off the main thread (three minutes at most: hashing 2.5 GB is slow). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 180_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(1)
        Thread.sleep(20)
    }
}

/** Every text on the screen, in order, from all roots (a dialog is a root of its own). */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.texts() }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { it.texts() }
}
