package com.bravivo.simmotorista

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.bravivo.simmotorista.utils.GlobalConfig
import kotlinx.coroutines.Dispatchers
import localbackend.LocalBackend
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's part for tests and AppStart: MainActivity built by Robolectric, its content composed in
 * a JVM Compose scene whose effects run on Robolectric's main looper, and a small semantics finder.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class AppHarness(intent: Intent? = null, pastSplash: Boolean = true) : AutoCloseable {
    companion object {
        /** One local backend for the whole test JVM, on the port of the app's settings unless -Dbackend.port says. */
        val backend: LocalBackend by lazy { LocalBackend(port).start().also { pointAppAtBackend() } }
        private val port = System.getProperty("backend.port")?.toInt() ?: 54321

        /** A run on another port sets the app's settings to it, as a device's own settings would. */
        fun pointAppAtBackend() {
            // On the default port the app's settings already point at the backend, so nothing
            // changes.
            if (port == 54321) return
            GlobalConfig.supabaseUrl = "http://localhost:$port"
            GlobalConfig.ibgeUrl = "http://localhost:$port"
            GlobalConfig.osrmUrl = "http://localhost:$port"
        }
    }

    private val owners = mutableListOf<SemanticsOwner>()
    /**
     * Density is 1, so dp and pixels match: the scene is 480 by 960 dp.
     */
    private val size = IntSize(480, 960)
    private val surface = Surface.makeRasterN32Premul(size.width, size.height)
    /**
     * Touching backend first makes sure the server runs before MainActivity makes any network
     * call.
     */
    val controller = backend.let { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
        .also { pointAppAtBackend() }
    val activity: MainActivity get() = controller.get()
    private val scene = CanvasLayersComposeScene(
        density = Density(1f),
        size = size,
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext = object : PlatformContext by PlatformContext.Empty {
                // Dialogs and sheets place themselves in the window's size
                override val windowInfo = object : WindowInfo {
                    override val isWindowFocused = true
                    override val containerSize = size
                }
                override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
                    // Dialogs and popups add their own owners, so several can be present at once.
                    override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
                    override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
                    override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
                    override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
                }
            }
        }
    )

    init {
        // Runs the composable MainActivity set as content in this scene; throws if the activity
        // set none.
        scene.setContent(activity.content!!)
        pump(50)
        // The splash's timer would otherwise move a test's own navigation on to the login
        if (pastSplash) waitFor("the splash to end") { route != "splash" && !hasText("Sim Mobilidade") }
    }

    /** Lets the app run: Robolectric's clock moves on by [ms] in frames, with real time for the network. */
    fun pump(ms: Long) {
        var left = ms
        while (left > 0) {
            // Each step moves the clock one 16 ms frame; for example, pump(50) runs four steps,
            // with 50, 34, 18 and 2 ms left.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Compose's own notifier runs on the main looper, which Robolectric empties between tests
            Snapshot.sendApplyNotifications()
            render()
            shadowOf(Looper.getMainLooper()).idle()
            // A short real sleep lets network threads deliver responses between frames.
            Thread.sleep(2)
            left -= 16
        }
    }

    /** Pumps until [condition] holds, failing after [timeoutMs] of real time. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The message lists the visible texts, showing what the screen held at the timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${texts()}")
            pump(32)
        }
    }

    val route: String? get() = activity.navController.currentBackStackEntry?.destination?.route

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        // Walks unmerged trees, so a label's text stays on its own node and click climbs to the
        // clickable parent.
        owners.toList().forEach { walk(it.unmergedRootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun hasText(text: String) = texts().any { it.contains(text) }

    private fun find(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { it == text } } ?: nodes().lastOrNull { n -> n.texts().any { it.contains(text) } }
            ?: throw AssertionError("no node with \"$text\"; screen: ${texts()}")

    /** Clicks the node showing [text], or the nearest clickable parent of it. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        // If no ancestor has OnClick, n!! below throws a NullPointerException.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        if (n!!.config.contains(SemanticsProperties.Disabled)) throw AssertionError("\"$text\" is disabled")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        pump(50)
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = find(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        n!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump(50)
    }

    private fun render() {
        surface.canvas.clear(org.jetbrains.skia.Color.WHITE)
        // Frame time in nanoseconds from Robolectric's uptime clock, so animations follow idleFor,
        // not wall time.
        scene.render(surface.canvas.asComposeCanvas(), android.os.SystemClock.uptimeMillis() * 1_000_000)
    }

    fun screenshot(file: File) {
        render()
        file.parentFile.mkdirs()
        file.writeBytes(surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }

    /** Scrolls the innermost scrollable list by [px]. */
    fun scroll(px: Float) {
        // The last scrollable node in tree order counts as innermost; a positive px scrolls down.
        nodes().last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!(0f, px)
        pump(300)
    }

    /** Whether the control showing [text] can be used. */
    fun isEnabled(text: String): Boolean {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n != null && !n.config.contains(SemanticsProperties.Disabled)
    }

    override fun close() {
        scene.close()
        // Lets the cancelled coroutines finish on the main looper before Robolectric clears it
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        // Follows the activity lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy()
    }
}
