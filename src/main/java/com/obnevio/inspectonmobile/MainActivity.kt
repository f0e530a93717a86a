/*
 * A one-screen browser that loads a typed address in a WebView and shows the page's live DOM
 * markup in a draggable floating panel. Each page start puts a loading message in the panel, and
 * each page finish calls refreshPageSource. That method runs a script returning
 * documentElement.outerHTML, decodes the JSON-quoted result and shows it in a scrolling text view.
 * Holding a finger still on that text for two seconds copies the visual line under it to the
 * clipboard. The panel collapses to a bubble at its own position and reopens where the bubble is;
 * DragTouchListener moves both within browserFrame.
 */
package com.obnevio.inspectonmobile

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONTokener
import kotlin.math.abs
import kotlin.math.max

/**
 * Loaded when there is no saved state, and shown as pageUrl until the first page starts.
 */
private const val DEFAULT_START_URL = "https://example.com"

/**
 * How long a touch must stay within touch slop on the DOM text before the line under it is copied.
 */
private const val COPY_LONG_PRESS_DELAY_MS = 2_000L

class MainActivity : AppCompatActivity() {

    private lateinit var browserFrame: FrameLayout
    private lateinit var webView: WebView
    private lateinit var urlInput: EditText
    private lateinit var loadingBar: ProgressBar
    private lateinit var inspectorPanel: View
    private lateinit var inspectorBubble: TextView
    private lateinit var panelHandle: TextView
    private lateinit var panelStatusText: TextView
    private lateinit var panelPageText: TextView
    private lateinit var panelOutputText: TextView
    private lateinit var closeButton: Button

    /**
     * Posts the delayed copy action on the UI thread, where panelOutputText's layout and the
     * clipboard are read.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the WebChromeClient sets this; updatePageText shows a placeholder while it is blank.
     */
    private var pageTitle: String = ""
    private var pageUrl: String = DEFAULT_START_URL
    /**
     * The pending copy runnable; each ACTION_DOWN cancels the old one before posting, so at most
     * one is queued.
     */
    private var longPressAction: Runnable? = null
    /**
     * Coordinates are local to panelOutputText; X serves only the slop check, while Y also picks
     * the line to copy.
     */
    private var sourceTouchDownX = 0f
    private var sourceTouchDownY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every create, before the layout is set, and empties both named preference files
        // whether or not there is saved state.
        clearRemovedFeatureData()
        setContentView(R.layout.activity_main)

        // Must come before the setup calls, which read the lateinit views and would throw if these
        // were still unset.
        bindViews()
        setupTopBar()
        setupWebView()
        setupFloatingPanel()

        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // After recreation the WebView gets back its saved history instead of loading the default
        // address, and the DOM is read right away rather than waiting for onPageFinished.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            refreshPageSource()
        } else {
            loadSubmittedUrl(DEFAULT_START_URL)
        }

        updatePageText()
        updateInspectorStatus("DOM loads automatically. Hold a line for 2 seconds to copy it.")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's history into the same bundle that onCreate hands to restoreState.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Drops any queued copy runnable so it cannot run after the WebView is destroyed.
        cancelSourceLongPress()
        webView.destroy()
        super.onDestroy()
    }

    private fun bindViews() {
        browserFrame = findViewById(R.id.browserFrame)
        webView = findViewById(R.id.webView)
        urlInput = findViewById(R.id.urlInput)
        loadingBar = findViewById(R.id.loadingBar)
        inspectorPanel = findViewById(R.id.inspectorPanel)
        inspectorBubble = findViewById(R.id.inspectorBubble)
        panelHandle = findViewById(R.id.panelHandle)
        panelStatusText = findViewById(R.id.panelStatusText)
        panelPageText = findViewById(R.id.panelPageText)
        panelOutputText = findViewById(R.id.panelOutputText)
        closeButton = findViewById(R.id.closeButton)
    }

    private fun setupTopBar() {
        findViewById<Button>(R.id.goButton).setOnClickListener {
            loadSubmittedUrl(urlInput.text.toString())
        }

        // Accepts the Go, Done or Search actions, or a hardware Enter key-down; returning true
        // consumes the event.
        urlInput.setOnEditorActionListener { _, actionId, event ->
            val isImeAction = actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH
            // event may be null, as with soft-keyboard actions; the safe call then makes this
            // false.
            val isEnterKey = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN

            if (isImeAction || isEnterKey) {
                loadSubmittedUrl(urlInput.text.toString())
                true
            } else {
                false
            }
        }
    }

    private fun setupFloatingPanel() {
        closeButton.setOnClickListener {
            closePanel()
        }

        // A tap on the bubble, with no drag past 4dp, opens the panel; a drag only moves the
        // bubble.
        inspectorBubble.setOnTouchListener(
            DragTouchListener(inspectorBubble) {
                expandPanel()
            }
        )

        // The handle drags the whole panel and has no tap action.
        panelHandle.setOnTouchListener(DragTouchListener(inspectorPanel))
        setupSourceLongPress()
        // Lets the long DOM text scroll inside its view; copySourceLineAt adds that scroll offset
        // back.
        panelOutputText.movementMethod = ScrollingMovementMethod()

        // Posted so it runs after layout, when widths are known. With a 1080 px frame, a 600 px
        // panel and density 2.0, margin is 24 and x is 456. The coercion pins x at 0 when the
        // panel is wider than the frame.
        browserFrame.post {
            val margin = dpToPx(12)
            inspectorPanel.x = (browserFrame.width - inspectorPanel.width - margin).coerceAtLeast(0).toFloat()
            inspectorPanel.y = dpToPx(16).toFloat()
            inspectorBubble.x = inspectorPanel.x
            inspectorBubble.y = inspectorPanel.y
        }
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                loadingBar.progress = newProgress
                // The bar hides only once progress reaches 100.
                loadingBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                pageTitle = title.orEmpty()
                updatePageText()
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load every navigation itself.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pageUrl = url.orEmpty()
                urlInput.setText(pageUrl)
                loadingBar.visibility = View.VISIBLE
                // Clears the old markup at page start so the panel never shows the previous page's
                // DOM as current.
                panelOutputText.text = getString(R.string.source_loading_text)
                updatePageText()
                updateInspectorStatus("Loading DOM...")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pageUrl = url.orEmpty()
                urlInput.setText(pageUrl)
                updatePageText()
                // The DOM is read only once the page has finished, so scripts that ran during load
                // are reflected.
                refreshPageSource()
            }
        }
    }

    /**
     * Input that cannot be normalized leaves the current page loaded and only shows a toast.
     */
    private fun loadSubmittedUrl(rawInput: String) {
        val normalizedUrl = normalizeUrl(rawInput)
        if (normalizedUrl == null) {
            showToast("Type a valid website address first.")
            return
        }

        pageUrl = normalizedUrl
        urlInput.setText(pageUrl)
        webView.loadUrl(pageUrl)
    }

    private fun normalizeUrl(rawInput: String): String? {
        val input = rawInput.trim()
        if (input.isBlank()) return null

        // Input with "://" is returned unchanged, whatever scheme it names.
        if (input.contains("://")) return input

        val looksLikeIpWithOptionalPath = Regex(
            pattern = """^\d{1,3}(\.\d{1,3}){3}(:\d+)?(/.*)?$"""
        ).matches(input)

        val localhostLike = input.startsWith("localhost", ignoreCase = true) || input.contains(":")
        val scheme = if (looksLikeIpWithOptionalPath || localhostLike) "http://" else "https://"

        return scheme + input
    }

    private fun refreshPageSource() {
        updateInspectorStatus("Reading DOM...")
        // The callback runs later on the UI thread with the return value encoded as JSON, so the
        // markup arrives as a quoted, escaped string.
        webView.evaluateJavascript(
            """
            (function() {
              return document.documentElement ? document.documentElement.outerHTML : '';
            })();
            """.trimIndent()
        ) { result ->
            val decodedSource = decodeJavascriptString(result)
            // Covers an empty document as well as a null or blank script result.
            if (decodedSource.isBlank()) {
                panelOutputText.text = getString(R.string.source_unavailable_text)
                updateInspectorStatus("DOM is not available for this page.")
            } else {
                panelOutputText.text = decodedSource
                updateInspectorStatus("DOM loaded. Hold a line for 2 seconds to copy it.")
            }
        }
    }

    private fun setupSourceLongPress() {
        // The distance in pixels a finger may move before the hold no longer counts as a press.
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop

        panelOutputText.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    sourceTouchDownX = event.x
                    sourceTouchDownY = event.y
                    cancelSourceLongPress()
                    longPressAction = Runnable {
                        copySourceLineAt(sourceTouchDownY)
                    }
                    mainHandler.postDelayed(longPressAction!!, COPY_LONG_PRESS_DELAY_MS)
                }

                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.x - sourceTouchDownX) > touchSlop ||
                        abs(event.y - sourceTouchDownY) > touchSlop
                    ) {
                        cancelSourceLongPress()
                    }
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> cancelSourceLongPress()
            }

            // Returning false leaves the TextView's own scrolling to handle the same events.
            false
        }
    }

    /**
     * y is local to the view, so scrollY turns it into a content offset, and totalPaddingTop is
     * removed to reach layout coordinates. With scrollY 300, y 50 and padding 20, layout offset
     * 330 is used. Touches in the top padding are clamped to 0, which is the first line.
     */
    private fun copySourceLineAt(y: Float) {
        val layout = panelOutputText.layout ?: return
        val verticalOffset = panelOutputText.scrollY + y
        val lineIndex = layout.getLineForVertical(
            max(0, (verticalOffset - panelOutputText.totalPaddingTop).toInt())
        )
        val start = layout.getLineStart(lineIndex)
        val end = layout.getLineEnd(lineIndex)
        // getLineEnd can include the trailing newline, which trimEnd drops. A wrapped line yields
        // only its visible part.
        val line = panelOutputText.text.subSequence(start, end).toString().trimEnd()

        if (line.isBlank()) {
            showToast("Empty line.")
            return
        }

        copyToClipboard("dom line", line)
        showToast("Line copied.")
    }

    private fun cancelSourceLongPress() {
        longPressAction?.let { mainHandler.removeCallbacks(it) }
        longPressAction = null
    }

    private fun closePanel() {
        // The bubble takes the panel's spot, so closing and reopening keeps the position.
        inspectorBubble.x = inspectorPanel.x
        inspectorBubble.y = inspectorPanel.y
        inspectorPanel.visibility = View.GONE
        inspectorBubble.visibility = View.VISIBLE
    }

    private fun expandPanel() {
        inspectorPanel.x = inspectorBubble.x
        inspectorPanel.y = inspectorBubble.y
        inspectorBubble.visibility = View.GONE
        inspectorPanel.visibility = View.VISIBLE
    }

    private fun updatePageText() {
        val titleText = pageTitle.ifBlank { "Untitled page" }
        val urlText = pageUrl.ifBlank { "No page loaded yet" }
        panelPageText.text = getString(R.string.page_text_template, titleText, urlText)
    }

    private fun updateInspectorStatus(message: String) {
        panelStatusText.text = message
    }

    private fun copyToClipboard(label: String, value: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, value))
    }

    /**
     * Turns a JSON string literal such as "\"<a>\\n\"" into the markup it holds. If parsing fails
     * or gives a non-string, the raw text is returned.
     */
    private fun decodeJavascriptString(value: String?): String {
        if (value == null) return ""

        return runCatching {
            JSONTokener(value).nextValue() as? String
        }.getOrNull() ?: value
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Truncates: 12dp at density 2.625 gives 31 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Both files are cleared with apply, so the writes finish in the background.
     */
    private fun clearRemovedFeatureData() {
        getSharedPreferences("secure_credentials", MODE_PRIVATE).edit().clear().apply()
        getSharedPreferences("browser_state", MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Moves movableView, which need not be the touched view. The touch handle moves the whole
     * panel this way. Raw screen coordinates keep the delta correct while the moved view shifts
     * under the finger.
     */
    private inner class DragTouchListener(
        private val movableView: View,
        private val clickAction: (() -> Unit)? = null
    ) : View.OnTouchListener {
        /**
         * Once set it stays true until the next ACTION_DOWN, so a drag that returns to its start
         * still counts as a drag.
         */
        private var dragged = false
        private var downRawX = 0f
        private var downRawY = 0f
        private var startX = 0f
        private var startY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragged = false
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startX = movableView.x
                    startY = movableView.y
                    // Returning true on down is needed to receive the following move and up
                    // events.
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - downRawX
                    val deltaY = event.rawY - downRawY
                    if (abs(deltaX) > dpToPx(4) || abs(deltaY) > dpToPx(4)) {
                        dragged = true
                    }

                    val frameWidth = browserFrame.width.toFloat()
                    val frameHeight = browserFrame.height.toFloat()
                    // Keeps the view inside browserFrame; when the view is larger than the frame,
                    // max pins it at 0.
                    val maxX = max(frameWidth - movableView.width, 0f)
                    val maxY = max(frameHeight - movableView.height, 0f)

                    movableView.x = (startX + deltaX).coerceIn(0f, maxX)
                    movableView.y = (startY + deltaY).coerceIn(0f, maxY)
                    return true
                }

                // ACTION_CANCEL falls to the else branch, so a cancelled gesture never triggers
                // the click.
                MotionEvent.ACTION_UP -> {
                    if (!dragged) {
                        clickAction?.invoke()
                    }
                    return true
                }

                else -> return false
            }
        }
    }
}
