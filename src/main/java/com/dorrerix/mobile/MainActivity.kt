/*
 * Single entry activity that draws edge to edge behind transparent, dark-styled status and
 * navigation bars, then hands the whole UI to the Compose navigation host inside the app theme. It
 * passes the Application instance so screens reach the repository and preferences built at
 * startup.
 */
package com.dorrerix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dorrerix.mobile.navigation.DorrerixMobileNavHost
import com.dorrerix.mobile.ui.theme.DorrerixMobileTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Throws ClassCastException unless the manifest names DorrerixMobileApp as the application
        // class.
        val app = application as DorrerixMobileApp
        setContent {
            DorrerixMobileTheme {
                DorrerixMobileNavHost(app = app)
            }
        }
    }
}
