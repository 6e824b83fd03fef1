/*
 * Holds fixed composable lambdas: text contents for buttons with a RowScope receiver, a text-field
 * placeholder, and the themed app root. Each value is built once, when the object initializes, so
 * every caller shares the same lambda instance rather than creating one per recomposition.
 * appTheme wraps WolongApp in a dark Material 3 color scheme, and the activity passes it to
 * setContent.
 */
package space.garbedex.wolong

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared composable contents for buttons, placeholders and the themed app root.
internal object ComposableSingletons {
    /**
     * The RowScope receiver fits Row-based content slots, such as a Material 3 button's. Labels
     * with no explicit color take the surrounding content color.
     */
    val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "重新连接",
            fontWeight = FontWeight.Bold,
        )
    }

    val drawAgainLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "✨ 再抽一签",
            fontWeight = FontWeight.Bold,
        )
    }

    val shareOmenLabel: @Composable RowScope.() -> Unit = {
        Text(text = "分享签文", color = Gold)
    }

    val fullVersionLabel: @Composable RowScope.() -> Unit = {
        Text(
            "进入完整版 AI 深度推演 →",
            color = Gold,
        )
    }

    /**
     * It has no RowScope receiver, so it fits a plain slot such as a text field's placeholder.
     */
    val notePlaceholder: @Composable () -> Unit = {
        Text(
            text = "记下一条今日复盘、关键灵感或待定决策…",
            color = TextDim,
            fontSize = 12.sp,
        )
    }

    val saveNoteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存手记",
            fontWeight = FontWeight.Bold,
        )
    }

    val chineseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "简体中文", color = TextLight, fontSize = 12.5.sp)
    }

    val englishLabel: @Composable RowScope.() -> Unit = {
        Text(text = "English", color = TextLight, fontSize = 12.5.sp)
    }

    val recommendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "推荐给好友", color = Gold, fontSize = 12.5.sp)
    }

    val contactSupportLabel: @Composable RowScope.() -> Unit = {
        Text(text = "联系客服邮箱", color = TextDim, fontSize = 12.5.sp)
    }

    /**
     * onPrimary and background both use BgDeep. Color roles not listed here keep the
     * darkColorScheme defaults.
     */
    val appTheme: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = Gold,
                onPrimary = BgDeep,
                background = BgDeep,
                surface = CardBg,
                onSurface = TextLight,
            ),
            content = { WolongApp() },
        )
    }
}
