// Stand-in for androidx.activity's ComponentActivity: an Android Activity that is a LifecycleOwner
// and a ViewModelStoreOwner, keeps the content given to setContent, and hands activity results to
// the launchers registered by rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Unlike androidx's ComponentActivity, this has no saved-state registry or back dispatcher; it
 * keeps only the lifecycle, view models and result callbacks.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 1

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore = ViewModelStore()

    /** The content given to setContent, for the host to compose. */
    var content: (@Composable () -> Unit)? = null
        internal set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    /** Keeps callback for the results of one request code; returns that code. */
    internal fun registerForResult(callback: (Int, Intent?) -> Unit): Int {
        val requestCode = nextRequestCode++
        resultCallbacks[requestCode] = callback
        return requestCode
    }

    internal fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}
