package space.garbedex.wolong

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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
}
