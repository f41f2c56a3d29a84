package com.raldatro.mrproxy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.raldatro.mrproxy.ui.theme.MRProxyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // AppRoot sits inside MRProxyTheme so every composable below it uses that theme.
            MRProxyTheme {
                AppRoot()
            }
        }
    }
}
