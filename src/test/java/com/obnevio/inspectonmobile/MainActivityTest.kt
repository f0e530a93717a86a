/*
 * Drives MainActivity under Robolectric and checks what its views, WebView shadow, clipboard and
 * toasts show after each simulated user action. The activity is built lazily, so the first use of
 * activity or any view runs onCreate. Anything a test does before that, such as seeding
 * preferences, happens before creation. The go helper types an address and clicks Go, and
 * showSource fakes a finished page and answers the captured JavaScript callback. The touch helper
 * sends single-point motion events, and idle advances the main looper clock so delayed long-press
 * work runs.
 */
package com.obnevio.inspectonmobile

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so views are laid out and
     * measured before any test reads them.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { view<WebView>(R.id.webView) }
    /**
     * primaryClip stays null until the activity copies something, which the copy tests use as
     * their "nothing copied" check.
     */
    private val clipboard by lazy { activity.getSystemService(ClipboardManager::class.java) }

    @Test
    fun launchLoadsTheDefaultAddress() {
        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://example.com", text(R.id.urlInput))
        assertEquals("Untitled page\nhttps://example.com", text(R.id.panelPageText))
        assertEquals("DOM loads automatically. Hold a line for 2 seconds to copy it.", text(R.id.panelStatusText))
    }

    @Test
    fun goPicksTheSchemeFromTheTypedAddress() {
        // Surrounding spaces are trimmed and a bare host gets https. An IP, localhost or a host
        // with a port gets http, and an explicit scheme is kept. Each case also checks that the
        // address field is rewritten to the loaded URL.
        mapOf(
            " example.org " to "https://example.org",
            "127.0.0.1/app" to "http://127.0.0.1/app",
            "localhost" to "http://localhost",
            "example.org:8443" to "http://example.org:8443",
            "ftp://example.org" to "ftp://example.org"
        ).forEach { (typed, expected) ->
            go(typed)
            assertEquals(expected, shadowOf(webView).lastLoadedUrl)
            assertEquals(expected, text(R.id.urlInput))
        }

        // Blank input only shows a toast, so the last loaded URL is still the previous case's ftp
        // address.
        go("   ")
        assertEquals("Type a valid website address first.", ShadowToast.getTextOfLatestToast())
        assertEquals("ftp://example.org", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun keyboardActionsAndOneEnterPressLoadOnce() {
        val urlInput = view<EditText>(R.id.urlInput)
        // The action constant's value goes into the path so each action's load can be told apart
        // from the one before.
        listOf(EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEARCH).forEach {
            urlInput.setText("example.org/$it")
            urlInput.onEditorAction(it)
            assertEquals("https://example.org/$it", shadowOf(webView).lastLoadedUrl)
        }

        // Robolectric's WebView cannot take the focus that Enter's key-up passes on.
        webView.isFocusable = false
        // The text changes between key-down and key-up. Loading example.net proves the load
        // happens on key-down and key-up does not load example.edu a second time.
        urlInput.setText("example.net")
        urlInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        urlInput.setText("example.edu")
        urlInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("https://example.net", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageLoadShowsItsProgressTitleAndReadsTheSource() {
        val chromeClient = shadowOf(webView).webChromeClient
        val loadingBar = view<View>(R.id.loadingBar)
        // Reporting full progress hides the loading bar before any page has started.
        chromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, loadingBar.visibility)

        // A page start rewrites the address field with the page URL and shows the bar and loading
        // placeholders.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://example.org/", null)
        assertEquals("https://example.org/", text(R.id.urlInput))
        assertEquals(View.VISIBLE, loadingBar.visibility)
        assertEquals(activity.getString(R.string.source_loading_text), text(R.id.panelOutputText))
        assertEquals("Loading DOM...", text(R.id.panelStatusText))

        chromeClient.onReceivedTitle(webView, "Example")
        assertEquals("Example\nhttps://example.org/", text(R.id.panelPageText))

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.org/")
        assertEquals("Reading DOM...", text(R.id.panelStatusText))
        // Finishing a page evaluates a script that reads outerHTML. Its result arrives later
        // through the callback the shadow keeps.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("outerHTML"))
    }

    @Test
    fun readSourceIsDecodedIntoThePanel() {
        // evaluateJavascript hands back a JSON-encoded value, so the test passes a quoted string
        // with escaped newlines. The panel must show it decoded, with real line breaks.
        showSource("\"<html>\\n<body>Hi</body>\\n</html>\"")
        assertEquals("<html>\n<body>Hi</body>\n</html>", text(R.id.panelOutputText))
        assertEquals("DOM loaded. Hold a line for 2 seconds to copy it.", text(R.id.panelStatusText))
    }

    @Test
    fun emptyOrNonStringSourceResults() {
        // An empty JSON string counts as no source and shows the unavailable placeholder.
        showSource("\"\"")
        assertEquals(activity.getString(R.string.source_unavailable_text), text(R.id.panelOutputText))
        assertEquals("DOM is not available for this page.", text(R.id.panelStatusText))

        // A result that is not a JSON string is shown as given.
        showSource("{\"html\":1}")
        assertEquals("{\"html\":1}", text(R.id.panelOutputText))
    }

    @Test
    fun lineHeldForTwoSecondsIsCopied() {
        showSource("\"" + (0 until 40).joinToString("\\n") { "line $it" } + "\"")
        val output = view<TextView>(R.id.panelOutputText)
        output.scrollTo(0, output.layout.getLineTop(20))

        touch(output, MotionEvent.ACTION_DOWN, lineY(output, 20) - output.scrollY)
        // At 1999 ms nothing is copied; the extra 1 ms reaches the 2000 ms hold.
        idle(1999)
        assertNull(clipboard.primaryClip)
        idle(1)
        assertEquals("line 20", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Line copied.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankLinesMovesAndLiftsCopyNothing() {
        showSource("\"<html>\\n\\n</html>\"")
        val output = view<TextView>(R.id.panelOutputText)
        touch(output, MotionEvent.ACTION_DOWN, lineY(output, 1))
        idle(2000)
        assertEquals("Empty line.", ShadowToast.getTextOfLatestToast())

        val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
        touch(output, MotionEvent.ACTION_DOWN, lineY(output, 0))
        // Moving one pixel past the touch slop cancels the pending hold. Lifting before 2 s also
        // cancels it, so the clipboard stays empty after both.
        touch(output, MotionEvent.ACTION_MOVE, lineY(output, 0) + touchSlop + 1)
        idle(2000)
        touch(output, MotionEvent.ACTION_DOWN, lineY(output, 0))
        touch(output, MotionEvent.ACTION_UP, lineY(output, 0))
        idle(2000)
        assertNull(clipboard.primaryClip)
    }

    @Test
    fun closedPanelComesBackWhereItsBubbleWasDragged() {
        val panel = view<View>(R.id.inspectorPanel)
        val bubble = view<View>(R.id.inspectorBubble)
        // Shifting the panel left 30 px gives it a non-default spot, which the bubble must take
        // when the panel closes.
        panel.x -= 30f
        view<View>(R.id.closeButton).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, bubble.visibility)
        assertEquals(panel.x to panel.y, bubble.x to bubble.y)

        val start = bubble.x to bubble.y
        // A 40 px drag moves the bubble by the same amount and does not count as a tap, so the
        // panel stays closed.
        touch(bubble, MotionEvent.ACTION_DOWN, 0f)
        touch(bubble, MotionEvent.ACTION_MOVE, 40f, 40f)
        touch(bubble, MotionEvent.ACTION_UP, 40f, 40f)
        assertEquals(View.VISIBLE, bubble.visibility)
        assertEquals(start.first + 40f to start.second + 40f, bubble.x to bubble.y)

        // Down and up with no movement is a tap, which reopens the panel where the bubble now is.
        touch(bubble, MotionEvent.ACTION_DOWN, 0f)
        touch(bubble, MotionEvent.ACTION_UP, 0f)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, bubble.visibility)
        assertEquals(bubble.x to bubble.y, panel.x to panel.y)
    }

    @Test
    fun draggedPanelStaysInsideTheFrame() {
        val frame = view<View>(R.id.browserFrame)
        val panel = view<View>(R.id.inspectorPanel)
        val handle = view<View>(R.id.panelHandle)
        touch(handle, MotionEvent.ACTION_DOWN, 0f)
        // A huge move is clamped so the panel's far edge meets the frame. A huge negative move
        // clamps the panel to 0,0.
        touch(handle, MotionEvent.ACTION_MOVE, 10_000f, 10_000f)
        assertEquals((frame.width - panel.width).toFloat() to (frame.height - panel.height).toFloat(), panel.x to panel.y)

        touch(handle, MotionEvent.ACTION_MOVE, -10_000f, -10_000f)
        assertEquals(0f to 0f, panel.x to panel.y)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        // Two history entries let the WebView go back once. The first back press calls goBack, and
        // the second, with no history left, finishes the activity.
        shadowOf(webView).pushEntryToHistory("https://example.com")
        shadowOf(webView).pushEntryToHistory("https://example.org")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateRestoresThePageAndReadsItsSourceAgain() {
        shadowOf(webView).pushEntryToHistory("https://example.org")
        // Recreating restores the pushed page into the new WebView and reads its source again,
        // shown by a fresh JavaScript callback.
        val restoredWebView = controller.recreate().get().findViewById<WebView>(R.id.webView)
        assertEquals("https://example.org", shadowOf(restoredWebView).lastLoadedUrl)
        assertNotNull(shadowOf(restoredWebView).lastEvaluatedJavascriptCallback)
    }

    @Test
    fun createEmptiesTheRemovedFeaturePreferences() {
        // Both files are seeded before the activity exists. Creating it must leave them empty.
        val files = listOf("secure_credentials", "browser_state")
        val context = RuntimeEnvironment.getApplication()
        files.forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().putString("token", "x").commit() }
        // This bare reference forces the lazy chain to build the activity.
        activity
        files.forEach { assertTrue(context.getSharedPreferences(it, Context.MODE_PRIVATE).all.isEmpty()) }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun go(address: String) {
        view<EditText>(R.id.urlInput).setText(address)
        view<View>(R.id.goButton).performClick()
    }

    private fun showSource(result: String) {
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com/")
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
    }

    /**
     * The line top plus the total top padding gives a y in view coordinates. The extra pixel keeps
     * the point inside the line rather than on its boundary.
     */
    private fun lineY(output: TextView, line: Int) = (output.layout.getLineTop(line) + output.totalPaddingTop + 1).toFloat()

    private fun touch(target: View, action: Int, y: Float, x: Float = 0f) {
        // Down time, event time and meta state are all 0; only the action and position vary.
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * The looper is paused under Robolectric, so idleFor moves its clock forward and runs every
     * task that falls due.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
