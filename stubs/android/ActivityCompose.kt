// Stand-in for androidx.activity.compose: setContent keeps the content in the activity (with the
// activity as LocalContext, LocalLifecycleOwner and LocalViewModelStoreOwner), and
// rememberLauncherForActivityResult starts an activity for a result that comes back through it.
package androidx.activity.compose

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Only stores the wrapped lambda in content, where the real setContent builds a ComposeView and
 * makes it the activity's content view.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content
        )
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: State<ActivityResultContract<I, O>>,
    internal val requestCode: Int
) {
    /** Starts the contract's activity; its result goes to the onResult of the launcher's caller. */
    fun launch(input: I) {
        // Goes through startActivityForResult with an int request code, where the real launcher
        // uses the ActivityResultRegistry.
        activity.startActivityForResult(contract.value.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val activity = remember(context) { generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<ComponentActivity>().first() }
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity) {
        ManagedActivityResultLauncher(activity, currentContract, activity.registerForResult { code, data ->
            currentOnResult.value(currentContract.value.parseResult(code, data))
        })
    }
    DisposableEffect(launcher) {
        onDispose { activity.unregisterForResult(launcher.requestCode) }
    }
    return launcher
}
