/*
 * Single activity that installs the themed Compose root as its entire content when it is created.
 */
package space.garbedex.wolong

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletons.appTheme)
    }
}
