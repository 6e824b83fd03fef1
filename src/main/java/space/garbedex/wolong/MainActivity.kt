/*
 * Single activity that installs the themed Compose root as its entire content when it is created.
 *
 * Builds the app's whole Compose interface: a scaffold whose three-tab bottom bar switches among a
 * live web page, an offline daily omen card, and a local journal with settings. WolongApp owns the
 * state the panes share: the selected tab, the WebView that WolongWebPane hands up once it is
 * built, whether that view can go back, and the URL of the last finished page. The other panes
 * change that state only through callbacks, for example by setting the tab to 0 and loading a page
 * into the captured WebView. The web pane stays composed on every tab, and tabs 1 and 2 are drawn
 * over it in the same Box, so the page and its history survive tab switches. Every share button
 * goes through shareText.
 */
package space.garbedex.wolong

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletons.appTheme)
    }
}

/**
 * Colours used by every pane. The top byte is alpha, so GoldSoft is Gold at about a quarter
 * opacity (0x40 = 64 of 255).
 */
internal val BgDeep = Color(0xFF070912)
internal val CardBg = Color(0xFF101424)
internal val Gold = Color(0xFFE4BF7A)
private val GoldSoft = Color(0x40E4BF7A)
internal val TextLight = Color(0xFFF5F2EA)
internal val TextDim = Color(0xFF94A3B8)

/**
 * File-private record that groups the four text fields of one omen.
 */
private data class DailyOmen(
    val title: String,
    val badge: String,
    val insight: String,
    val action: String,
)

/**
 * Fixed omens for the offline tab. DailyOraclePane indexes this list by day of year modulo its
 * size, so changing its length changes which omen each date gets.
 */
private val DAILY_OMENS = listOf(
    DailyOmen("紫微临门 · 顺势而动", "上吉 · 决断", "今日贵人气场偏旺，拖延已久的合作或关键沟通宜在午后主动破冰。", "把最重要的一件事提前到今天 15:00 前敲定，别等完美时机。"),
    DailyOmen("文昌照命 · 静水深流", "中吉 · 谋划", "外界声音杂乱，此时急于表态反而露底，先收齐事实再出牌更有胜算。", "写下 3 条硬指标再做决定，拒绝情绪化答应任何让步。"),
    DailyOmen("青龙蓄势 · 小步验证", "上吉 · 开拓", "新方向已有眉目，不必一次性压上全部筹码，先用最小成本试单跑通闭环。", "选定 1 个高意向客户或小样本测试，24 小时内拿到真实反馈。"),
    DailyOmen("玄武守成 · 守住底线", "平吉 · 稳健", "今日重点不在多赚一笔，而在避开隐性坑与无效内耗，守住利润与节奏。", "核对所有关键条款与收支口径，不确定的事宁可缓一天再签。"),
    DailyOmen("朱雀开明 · 借势破圈", "上吉 · 传播", "表达欲与说服力俱佳，适合发一条真诚利落的观点或产品实测案例。", "主动联系 2 位老朋友或老客户问候近况，好机会藏在熟人圈里。"),
    DailyOmen("天机化禄 · 另辟蹊径", "中吉 · 破局", "老路子遇到阻力说明边界到了，换一个收费结构或切入人群会豁然开朗。", "把最复杂的流程删掉一半，只保留客户一眼就能懂的核心价值。"),
    DailyOmen("太阴润物 · 休养蓄能", "平吉 · 复盘", "连日高强度运转易生判断疲劳，今日宜整理线索、复盘得失、早点休息。", "关掉多余通知 1 小时，只列明天最能带来结果的 3 件事。")
)

/**
 * Root composable. webView stays null until WolongWebPane's factory reports it, so every call
 * through it uses ?. and does nothing before then.
 */
@Composable
internal fun WolongApp() {
    val context = LocalContext.current
    // Tab indices 0, 1 and 2 follow the order of the bottom-bar list below.
    var tab by remember { mutableIntStateOf(0) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }
    // Updated only from onPageFinished, so JournalPane shows the last completed page, not one
    // still loading.
    var currentUrl by remember { mutableStateOf("https://oracle.example/") }

    // Back presses walk WebView history only while the web tab is showing and the last finished
    // page reported history. Otherwise the system handles back as usual.
    BackHandler(enabled = tab == 0 && canGoBack) { webView?.goBack() }

    Scaffold(containerColor = BgDeep, bottomBar = {
        NavigationBar(containerColor = CardBg) {
            // Each pair is label then icon, and its position in the list is the tab index it
            // selects.
            listOf("观星策" to "🧭", "每日一签" to "✨", "星策手记" to "📒").forEachIndexed { index, (label, icon) ->
                NavigationBarItem(selected = tab == index, onClick = { tab = index }, icon = { Text(icon, fontSize = 18.sp) }, label = { Text(label, fontSize = 12.sp) },
                    colors = NavigationBarItemDefaults.colors(selectedTextColor = Gold, indicatorColor = Color(0x28E4BF7A), unselectedTextColor = TextDim))
            }
        }
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).background(BgDeep)) {
            // Composed whatever the tab is, so the WebView is created once and keeps its page
            // while other panes cover it.
            Box(Modifier.fillMaxSize()) {
                // One callback sets both URL and back state, so the two always describe the same
                // finished page.
                WolongWebPane(visible = tab == 0, onWebViewReady = { webView = it }, onNavUpdate = { url, back -> currentUrl = url; canGoBack = back })
            }
            // Opening the live oracle, like the language buttons of tab 2, switches to tab 0 and
            // loads a page into the existing WebView. The load adds a history entry rather than
            // clearing history. Tabs 1 and 2 are composed only while selected, so their remembered
            // state is dropped when the user leaves them.
            if (tab == 1) DailyOraclePane(onShareText = { shareText(context, it) }, onOpenLiveOracle = { tab = 0; webView?.loadUrl("https://oracle.example/") })
            else if (tab == 2) JournalPane(
                currentUrl = currentUrl,
                onShareApp = { shareText(context, "卧龙观星策 · Wolong Oracle\n东方谋略与决策罗盘：https://oracle.example/") },
                onSwitchLang = { en -> tab = 0; webView?.loadUrl(if (en) "https://oracle.example/?lang=en" else "https://oracle.example/") },
            )
        }
    }
}

/**
 * Creates the WebView once, reports it upward, and tracks loading and main-page errors locally.
 * While an error is set, an opaque card with a retry button covers the page.
 */
@Composable
private fun WolongWebPane(visible: Boolean, onWebViewReady: (WebView) -> Unit, onNavUpdate: (String, Boolean) -> Unit) {
    val context = LocalContext.current
    // Starts true because the factory begins a load straight away.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Own handle to the view, so the retry button does not depend on the parent's state.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    Column(Modifier.fillMaxSize()) {
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = Gold, trackColor = CardBg)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The factory runs once for this AndroidView, so settings, clients and the first load
            // are applied once; recomposition does not reload the page.
            AndroidView(factory = { ctx ->
                WebView(ctx).apply {
                    setBackgroundColor(BgDeep.toArgb())
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    // Together with overview mode, the page is laid out at its viewport width and
                    // zoomed out to fit the screen.
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    // Appends an app marker to the default user agent so the site can tell these
                    // requests apart.
                    settings.userAgentString = settings.userAgentString + " WolongOracleApp/1.0"
                    webChromeClient = WebChromeClient()
                    webViewClient = object : WebViewClient() {
                        // Only sets loading. A visible error card stays until retry clears it.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            loading = true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            loading = false
                            // Back state is re-read after every finished load. A null URL becomes
                            // an empty string in the journal footer.
                            onNavUpdate(url ?: "", view?.canGoBack() == true)
                        }

                        // Only a failing main page switches to the offline notice
                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, err: WebResourceError?) {
                            // Clears loading here too, so the bar does not stay up behind the
                            // error card. A missing description gives an empty reason.
                            if (request?.isForMainFrame == true) {
                                loading = false
                                error = err?.description?.toString() ?: ""
                            }
                        }
                    }
                    // The first load starts before the view is handed upward, so the parent's
                    // webView is set inside the factory itself.
                    loadUrl("https://oracle.example/")
                    webViewRef.value = this
                    onWebViewReady(this)
                }
            }, modifier = Modifier.fillMaxSize())
            // Drawn after the WebView with an opaque background, so it hides the page completely
            // while an error is set.
            error?.let { reason ->
                Box(Modifier.fillMaxSize().background(BgDeep).padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardBg).border(1.dp, GoldSoft, RoundedCornerShape(18.dp)).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("🧭 网络暂时开小差了", color = Gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        Text("原因：$reason\n您可以先切换到「每日一签」离线抽签，或点下方重试。", color = TextDim, fontSize = 13.sp)
                        Spacer(Modifier.height(14.dp))
                        // Clears the error first so the card disappears, then reloads the current
                        // page. If the reload fails again, onReceivedError restores the card.
                        Button(onClick = { error = null; loading = true; webViewRef.value?.reload() }, colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = BgDeep)) { Text("重新连接") }
                    }
                }
            }
        }
    }
}

/**
 * Shows one omen from DAILY_OMENS, lets the user draw another or share it, and offers a jump back
 * to the live page.
 */
@Composable
private fun DailyOraclePane(onShareText: (String) -> Unit, onOpenLiveOracle: () -> Unit) {
    val feedback = LocalHapticFeedback.current
    // Remembered only while this pane is composed. Leaving tab 1 drops it, so returning recomputes
    // the day and resets the omen.
    val today = remember { Calendar.getInstance().get(Calendar.DAY_OF_YEAR) }
    // Example: day 45 of the year gives 45 % 7 = 3, the fourth omen.
    var index by remember { mutableIntStateOf(today % DAILY_OMENS.size) }
    val omen = DAILY_OMENS[index]
    // Formatted once, in the device locale, when the pane is composed.
    val date = remember { SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(Date()) }
    LazyColumn(modifier = Modifier.fillMaxSize().background(BgDeep), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Text("WOLONG ORACLE · 每日灵感签", color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("$date · 今日星策锦囊", color = TextLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("离线可用 · 每日为关键决策定一份清醒锚点", color = TextDim, fontSize = 13.sp)
        }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(CardBg).border(1.dp, GoldSoft, RoundedCornerShape(20.dp)).padding(20.dp)) {
                Box(Modifier.clip(RoundedCornerShape(99.dp)).background(Color(0x24E4BF7A)).padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Text(omen.badge, color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(12.dp))
                Text(omen.title, color = TextLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text("星象解意", color = Gold, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(omen.insight, color = TextLight, fontSize = 14.5.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(14.dp))
                Text("今日行动建议", color = Gold, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(omen.action, color = TextDim, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Advances 1 to 3 places, since millis % 3 is 0 to 2, plus 1. From index 5
                    // with remainder 2: (5 + 3) % 7 = 1. The step is always smaller than the list
                    // size, so a redraw never repeats the current omen.
                    Button(onClick = { feedback.performHapticFeedback(HapticFeedbackType.LongPress); index = (index + 1 + (System.currentTimeMillis() % 3).toInt()) % DAILY_OMENS.size }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = BgDeep)) { Text("🔄 再抽一签") }
                    // Built from the omen currently shown, so the text follows any redraw.
                    OutlinedButton(onClick = { onShareText("【卧龙观星策 · 今日一签】\n${omen.title}（${omen.badge}）\n${omen.insight}\n行动建议：${omen.action}\nhttps://oracle.example/") }, modifier = Modifier.weight(1f)) { Text("📤 分享星策") }
                }
            }
        }
        item { OutlinedButton(onClick = onOpenLiveOracle, modifier = Modifier.fillMaxWidth()) { Text("🧭 切换到实时观星策") } }
    }
}

/**
 * Lists saved notes newest first, lets the user add one, and holds the language, share, feedback
 * and current-page controls.
 */
@Composable
private fun JournalPane(currentUrl: String, onShareApp: () -> Unit, onSwitchLang: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Loaded through WolongStore each time this pane is composed, which happens every time tab 2
    // is opened.
    var notes by remember { mutableStateOf(WolongStore.loadNotes(context)) }
    // An unsaved draft is lost when the user leaves tab 2.
    var draft by remember { mutableStateOf("") }
    LazyColumn(modifier = Modifier.fillMaxSize().background(BgDeep), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardBg).border(1.dp, GoldSoft, RoundedCornerShape(18.dp)).padding(16.dp)) {
                Text("📒 我的观星手记（本机加密私密保存）", color = Gold, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = draft, onValueChange = { draft = it }, modifier = Modifier.fillMaxWidth(), label = { Text("记下此刻的思路与决策") }, maxLines = 4, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TextLight, unfocusedTextColor = TextLight, focusedBorderColor = Gold, unfocusedBorderColor = Color(0x33FFFFFF)))
                Spacer(Modifier.height(10.dp))
                // Enabled only for a non-blank draft, so whitespace-only text is never saved. The
                // entry's id is the current time in milliseconds, and the stored text is trimmed.
                // The new note is placed first, and the whole list is written back after every
                // save.
                Button(onClick = {
                    val entry = NoteEntry(System.currentTimeMillis().toString(), SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date()), draft.trim())
                    val next = listOf(entry) + notes
                    notes = next
                    WolongStore.saveNotes(context, next)
                    draft = ""
                    Toast.makeText(context, "已存入本机星策手记", Toast.LENGTH_SHORT).show()
                }, modifier = Modifier.fillMaxWidth(), enabled = draft.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = BgDeep)) { Text("保存到本机私密手记") }
            }
        }
        // Keyed by id, so existing items keep their identity when a new note is put at the front.
        items(notes, key = { it.id }) { note ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardBg).padding(14.dp)) {
                Text(note.date, color = TextDim, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                Text(note.text, color = TextLight, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                // Shares only the note's text, without its time.
                OutlinedButton(onClick = { shareText(context, note.text) }) { Text("📤 分享") }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardBg).border(1.dp, GoldSoft, RoundedCornerShape(18.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("应用设置与支持 · Wolong Oracle v1.0", color = Gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // false loads the Chinese home page and true adds the English query parameter.
                // Both switch to the web tab through WolongApp.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onClick = { onSwitchLang(false) }, modifier = Modifier.weight(1f)) { Text("中文版") }; OutlinedButton(onClick = { onSwitchLang(true) }, modifier = Modifier.weight(1f)) { Text("English") } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onShareApp, modifier = Modifier.weight(1f)) { Text("📤 分享应用") }
                    // If no app handles the mailto intent, the exception is swallowed and nothing
                    // visible happens.
                    OutlinedButton(onClick = {
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"))
                        try { context.startActivity(intent) } catch (_: Throwable) { }
                    }, modifier = Modifier.weight(1f)) { Text("✉️ 问题反馈") }
                }
                // Shows the URL WolongApp recorded from the last onPageFinished.
                Text("当前页：$currentUrl", color = TextDim, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Wraps plain text in an ACTION_SEND intent shown through a chooser. Any failure to start it is
 * ignored silently. Every share button in the app calls this.
 */
private fun shareText(ctx: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND); intent.type = "text/plain"; intent.putExtra(Intent.EXTRA_TEXT, text)
    try { ctx.startActivity(Intent.createChooser(intent, "分享卧龙观星策")) } catch (_: Throwable) {}
}
