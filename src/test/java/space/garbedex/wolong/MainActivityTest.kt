/*
 * Drives MainActivity under Robolectric in a tall 400dp-wide window and checks its three tabs, its
 * WebView, the daily omen draw, sharing and the on-device journal. Page start, finish and error
 * states come from the test, not a network: helpers find the single WebView by walking the decor
 * view tree and call the shadow's WebViewClient callbacks directly. Share tests read the chooser
 * intent the activity started. Text checks read every Text semantics node in the unmerged tree, so
 * labels inside merged buttons and cards are seen too.
 */
package space.garbedex.wolong

import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityTest {
    /**
     * Launches a fresh MainActivity before each test; tests reach it through rule.activity and its
     * scenario.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Loaded URLs and shared texts are compared against this, so it must equal the URL the
     * activity loads.
     */
    private val home = "https://oracle.example/"
    /**
     * Index arithmetic in the omen tests assumes exactly these seven titles in the app's own
     * order.
     */
    private val titles = listOf("紫微临门 · 顺势而动", "文昌照命 · 静水深流", "青龙蓄势 · 小步验证", "玄武守成 · 守住底线", "朱雀开明 · 借势破圈", "天机化禄 · 另辟蹊径", "太阴润物 · 休养蓄能")

    /**
     * Depth-first, pre-order list of a view and all its descendants; a view that is not a
     * ViewGroup yields just itself.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * single() fails the test if the window holds no WebView or more than one.
     */
    private fun webView() = views(rule.activity.window.decorView).filterIsInstance<WebView>().single()
    /**
     * Takes the client the activity installed from the Robolectric shadow, so its callbacks can be
     * invoked by hand.
     */
    private fun client() = shadowOf(webView()).webViewClient
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Flattens each node's Text list, since one node can carry several strings; the share and
     * journal tests rely on this tree order for neighbour lookups.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    /**
     * Any node with progress range info counts as the loading indicator.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * Only isForMainFrame varies, and it decides whether an error replaces the page.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(home)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * A host-lookup failure whose description the offline card is expected to quote.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Pops the next started activity from the shadow's queue, so call this once per share; it
     * asserts a titled chooser wrapping a plain-text ACTION_SEND.
     */
    private fun sharedText(): String {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享卧龙观星策", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Fails unless exactly one title from the list is on screen.
     */
    private fun shownTitle() = texts().single { it in titles }

    @Test
    fun startsThemedOnTheFirstOfThreeTabs() {
        rule.onNodeWithText("观星策").assertIsSelected()
        rule.onNodeWithText("每日一签", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("星策手记", useUnmergedTree = true).assertExists()
        val info = rule.activity.packageManager.getActivityInfo(rule.activity.componentName, 0)
        assertEquals(R.style.Theme_WolongOracle, info.themeResource)
        assertEquals(R.mipmap.ic_launcher, rule.activity.applicationInfo.icon)
        assertEquals("卧龙观星策", rule.activity.applicationInfo.loadLabel(rule.activity.packageManager))
    }

    @Test
    fun livePageLoadsWithItsSettingsAndShowsProgressUntilFinished() {
        val web = webView()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" WolongOracleApp/1.0"))
        // A finished page hides the progress indicator.
        client().onPageFinished(web, "https://oracle.example/a")
        rule.onNode(progressBar).assertDoesNotExist()
        // Starting /b after /a finished brings the indicator back, yet the journal tab still shows
        // /a, so the current-page line follows finished pages only.
        client().onPageStarted(web, "https://oracle.example/b", null)
        rule.onNode(progressBar).assertExists()
        click("星策手记")
        rule.onNodeWithText("当前页：https://oracle.example/a").assertExists()
    }

    @Test
    fun mainFrameErrorShowsOfflineCardUntilReconnect() {
        // A subresource error leaves the page alone; only the main-frame error below shows the
        // offline card.
        client().onReceivedError(webView(), request(mainFrame = false), offline)
        rule.onNodeWithText("🧭 网络暂时开小差了").assertDoesNotExist()
        client().onReceivedError(webView(), request(mainFrame = true), offline)
        rule.onNodeWithText("🧭 网络暂时开小差了").assertExists()
        rule.onNodeWithText("原因：net::ERR_NAME_NOT_RESOLVED", substring = true).assertExists()
        // Reconnecting hides the card and causes exactly one WebView reload.
        click("重新连接")
        rule.onNodeWithText("🧭 网络暂时开小差了").assertDoesNotExist()
        assertEquals(1, shadowOf(webView()).reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageOnlyOnTheWebTab() {
        val web = webView()
        // With page history, back on the web tab calls goBack; on another tab the press falls
        // through without goBack and finishes the activity.
        shadowOf(web).setCanGoBack(true)
        client().onPageFinished(web, home)
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(web).goBackInvocations)
        click("每日一签")
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun dailyOmenIsTheDayOfYearModSeven() {
        click("每日一签")
        // Uses today's clock and the default locale. DAY_OF_YEAR is 1-based, so day 45 gives 45 %
        // 7 = 3, the fourth title.
        val date = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Date())
        rule.onNodeWithText("$date · 今日星策锦囊").assertExists()
        assertEquals(titles[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 7], shownTitle())
        assertTrue(texts().containsAll(listOf("星象解意", "今日行动建议")))
    }

    @Test
    fun drawAgainMovesOneToThreePlacesWithHapticFeedback() {
        click("每日一签")
        val before = titles.indexOf(shownTitle())
        click("🔄 再抽一签")
        // Adding 7 keeps the step non-negative across the wrap, e.g. index 6 to 1 gives (1 - 6 +
        // 7) % 7 = 2.
        val step = (titles.indexOf(shownTitle()) - before + 7) % 7
        assertTrue("step $step", step in 1..3)
        // Some view in the hierarchy must have performed long-press haptic feedback.
        assertTrue(views(rule.activity.window.decorView).any { shadowOf(it).lastHapticFeedbackPerformed() == HapticFeedbackConstants.LONG_PRESS })
    }

    @Test
    fun shareOmenSendsTheOmenShown() {
        click("每日一签")
        // Drawing again first shows that sharing uses the omen on screen, not the day's default
        // one.
        click("🔄 再抽一签")
        val t = texts()
        val title = shownTitle()
        // The badge text sits just before the title, and each section's body follows its heading.
        val badge = t[t.indexOf(title) - 1]
        val insight = t[t.indexOf("星象解意") + 1]
        val action = t[t.indexOf("今日行动建议") + 1]
        click("📤 分享星策")
        // Lines: bracketed header, title with badge in full-width parentheses, insight, prefixed
        // action, then the home URL.
        assertEquals("【卧龙观星策 · 今日一签】\n$title（$badge）\n$insight\n行动建议：$action\n$home", sharedText())
    }

    @Test
    fun openLivePageLoadsHomeInTheSameWebView() {
        val web = webView()
        // Leaving home first shows the button reloads home; the identity check below shows
        // switching tabs keeps the same WebView.
        web.loadUrl("https://oracle.example/elsewhere")
        click("每日一签")
        click("🧭 切换到实时观星策")
        rule.onNodeWithText("观星策").assertIsSelected()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web === webView())
    }

    @Test
    fun journalSavesTrimmedNotesFirstAndKeepsThem() {
        click("星策手记")
        val save = rule.onNodeWithText("保存到本机私密手记")
        save.assertIsNotEnabled()
        // Whitespace-only input keeps save disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        save.assertIsNotEnabled()
        // performTextInput appends, so each note lands in an empty field only because saving
        // clears it.
        for (note in listOf("  first idea ", "second")) {
            rule.onNode(hasSetTextAction()).performTextInput(note)
            save.assertIsEnabled().performClick()
            assertEquals("已存入本机星策手记", ShadowToast.getTextOfLatestToast())
        }
        save.assertIsNotEnabled()
        // Each saved note shows a timestamp shaped like MM-dd HH:mm; exactly two must appear.
        val date = Regex("""\d\d-\d\d \d\d:\d\d""")
        assertEquals(2, texts().count { date.matches(it) })
        click("观星策")
        // Recreating reads notes back from storage; "second" before "first idea" proves
        // newest-first order, and indexOf finds "first idea" only if its spaces were trimmed.
        rule.activityRule.scenario.recreate()
        click("星策手记")
        val t = texts()
        assertTrue(t.indexOf("second") in 0 until t.indexOf("first idea"))
    }

    @Test
    fun shareNoteSendsItsTextAlone() {
        // Seeds storage directly, so the journal tab opens showing this one note and its share
        // button.
        WolongStore.saveNotes(rule.activity, listOf(NoteEntry("1", "12-18 09:30", "keep calm")))
        click("星策手记")
        click("📤 分享")
        assertEquals("keep calm", sharedText())
    }

    @Test
    fun languageButtonsLoadTheHomePageInTheWebTab() {
        // Each label switches to the web tab and loads home, English with a lang=en query.
        for ((label, url) in listOf("English" to "$home?lang=en", "中文版" to home)) {
            click("星策手记")
            click(label)
            rule.onNodeWithText("观星策").assertIsSelected()
            assertEquals(url, shadowOf(webView()).lastLoadedUrl)
        }
    }

    @Test
    fun shareAppSendsTheAppText() {
        click("星策手记")
        click("📤 分享应用")
        assertEquals("卧龙观星策 · Wolong Oracle\n东方谋略与决策罗盘：$home", sharedText())
    }

    @Test
    fun feedbackMailsAndFailsQuietlyWithoutAMailApp() {
        click("星策手记")
        click("✉️ 问题反馈")
        val mail = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:feedback@mail.example", mail.dataString)
        // After this, startActivity throws when nothing resolves the intent; the second tap must
        // start nothing and leave the activity running on the journal tab.
        shadowOf(rule.activity.application).checkActivities(true)
        click("✉️ 问题反馈")
        assertEquals(null, shadowOf(rule.activity).nextStartedActivity)
        assertFalse(rule.activity.isFinishing)
        rule.onNodeWithText("保存到本机私密手记").assertExists()
    }
}
