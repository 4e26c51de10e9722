package music.hjfggzs.top

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import music.hjfggzs.top.viewmodel.online
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command's host: runs MainActivity under Robolectric, the app's Android host here, with
 * the stand-in music server of stubs/ reached through the JVM's proxy settings, and drives it with
 * commands read from the arguments (separated by ';') or from stdin, one a line:
 * tree | click TEXT [#N] | type [TEXT] [#N] | scroll TEXT | swipe TEXT [#N] | pick FILE | notification [TITLE] | back |
 * wait MS | shot FILE.png | quit (#N: the Nth match or field, from 1). -Dstub.latest=VERSION and -Dstub.force=true set
 * the stub's update answer. As a device does, it runs the services the app starts, and after each command it prints
 * the toasts shown (`toast: TEXT`) and the other apps' activities started (`opens: ACTION ...`).
 */
fun main(args: Array<String>) {
    val stub = StubServer(System.getProperty("stub.latest") ?: "1.1.9", System.getProperty("stub.force") == "true")
    val port = stub.start(0)
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", port.toString())
    System.setProperty("http.nonProxyHosts", "")
    // Real pixels for screenshots need the native graphics runtime, which ships for x86_64 Linux.
    if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
    // The session runs in Robolectric's own class loader: it gets the arguments as a property.
    if (args.isNotEmpty()) System.setProperty("host.commands", args.joinToString(" "))
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { println(it.trace) }
    stub.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    // A device here is online: the app loads its lists only when the network reports internet.
    @get:Rule(order = 0)
    val network = object : ExternalResource() {
        override fun before() = online(ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private var toastsShown = 0
    private var pendingPick: ShadowActivity.IntentForResult? = null
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var serviceStarts = 0

    @Test
    fun run() {
        LocalDocumentsProvider.register()
        pump(1500)
        report()
        println("ready; commands: tree | click TEXT [#N] | type [TEXT] [#N] | scroll TEXT | swipe TEXT [#N] | pick FILE | notification [TITLE] | back | wait MS | shot FILE.png | quit")
        val commands = (System.getProperty("host.commands")?.split(';')?.asSequence()
            ?: generateSequence { readLine() }).map(String::trim)
        for (line in commands) {
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            // A trailing "#N" picks the Nth match or text field (from 1, in the order of `tree`); without it, the first.
            val numbered = Regex("""(.*?)\s*#(\d+)""").matchEntire(rest)
            val arg = numbered?.groupValues?.get(1) ?: rest
            val n = numbered?.groupValues?.get(2)?.toInt()?.minus(1) ?: 0
            val match = hasText(arg) or hasContentDescription(arg)
            try {
                when (command) {
                    "tree" -> rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it, 0) }
                    "click" -> nth(match, n).performClick()
                    "type" -> nth(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), n).performTextReplacement(arg)
                    "scroll" -> scrollTo(match)
                    "swipe" -> nth(match, n).performTouchInput { swipeLeft(centerX, centerX - 300.dp.toPx()) }
                    "pick" -> pick(File(arg))
                    "notification" -> notification(arg)
                    "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pump(arg.toLongOrNull() ?: 1000)
                    "shot" -> screenshot(File(arg.ifBlank { "screen.png" }))
                    "quit", "exit" -> return
                    "" -> Unit
                    else -> println("unknown command: $command")
                }
                pump(300)
                println("ok: $line")
            } catch (e: Throwable) {
                println("error: $line: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            report()
        }
    }

    /** Lets the app's network threads and the main looper's clock run for about [ms]. */
    private fun pump(ms: Long) {
        repeat((ms / 100).toInt().coerceAtLeast(1)) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            runServices()
        }
    }

    /** Creates and starts each service that the app starts, and destroys each that it stops, as the system does. */
    private fun runServices() {
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, ++serviceStarts)
        }
    }

    /**
     * Prints what shows outside the app's window since the last command: each toast, and each activity of another
     * app that the app started. A started pick (for a result) waits for `pick` instead.
     */
    private fun report() {
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsShown).forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text")) }
        toastsShown = toasts.size
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }.toList().asReversed()
        for (start in started) when {
            start.requestCode >= 0 -> pendingPick = start
            start.intent.component?.packageName != app.packageName -> println("opens: " + describe(start.intent))
        }
    }

    /** ACTION [type] [data] ["text"] [the intent it wraps], e.g. CHOOSER SEND text/plain "…" for a share. */
    private fun describe(intent: Intent): String = listOfNotNull(
        intent.action?.substringAfterLast('.'), intent.type, intent.dataString,
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "\"" + it.replace("\n", "\\n") + "\"" },
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let(::describe),
    ).joinToString(" ")

    /** Prints the app's posted notifications, or presses the button [title] of one by sending its PendingIntent. */
    private fun notification(title: String) {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        if (title.isEmpty()) {
            if (posted.isEmpty()) println("notification: none")
            posted.forEach { n ->
                println("notification: " + listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).joinToString(" · ") { n.extras.getCharSequence(it) ?: "" } +
                    n.actions.orEmpty().joinToString("") { " [${it.title}]" })
            }
        } else {
            val button = posted.flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == title }
            (button ?: error("no notification button $title")).actionIntent.send()
        }
    }

    /** The [n]th node (from 0) on screen that [matcher] finds. */
    private fun nth(matcher: SemanticsMatcher, n: Int) = rule.onAllNodes(matcher, useUnmergedTree = true).also {
        val count = it.fetchSemanticsNodes().size
        check(n in 0 until count) { "${n + 1} asked, $count on screen" }
    }[n]

    /**
     * Scrolls the first scrollable container that holds a node matching [match] until that node shows, then on to
     * the container's top as far as it goes: the mini player and the navigation bar are drawn over its bottom.
     */
    private fun scrollTo(match: SemanticsMatcher) {
        val lists = rule.onAllNodes(hasScrollAction())
        var failure: Throwable = AssertionError("nothing on screen scrolls")
        for (i in lists.fetchSemanticsNodes().indices) {
            failure = runCatching {
                val list = lists[i].performScrollToNode(match).fetchSemanticsNode()
                val node = generateSequence(listOf(list)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten().first(match::matches)
                lists[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, node.boundsInRoot.top - list.boundsInRoot.top) }
            }.exceptionOrNull() ?: return
        }
        throw failure
    }

    /**
     * Answers the app's pending pick (a started activity for result: the system picker) with [file]: a folder pick
     * (OpenDocumentTree) with the folder's tree in LocalDocumentsProvider, as a device's picker returns, others with a
     * file: URI.
     */
    private fun pick(file: File) {
        val pending = pendingPick ?: error("no pick is pending")
        val uri = if (pending.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) LocalDocumentsProvider.treeUri(file)
            else Uri.fromFile(file.canonicalFile)
        pendingPick = null
        rule.activityRule.scenario.onActivity { shadowOf(it).receiveResult(pending.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        val next = if (texts.isEmpty()) depth else depth + 1
        if (texts.isNotEmpty()) println("  ".repeat(depth) + texts.joinToString(" "))
        node.children.forEach { printNode(it, next) }
    }

    private fun screenshot(file: File) {
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("saved ${file.absolutePath}")
    }
}
