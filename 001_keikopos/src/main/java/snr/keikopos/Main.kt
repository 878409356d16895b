package snr.keikopos

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.menu.MenuScreen
import snr.keikopos.global.AppState
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.shared.repository.RepositorySwitcher

const val DATABASE_FILE_NAME = "keikopos.db"

/**
 * Starts the program: the database and the settings in the working directory, the repositories
 * and the receipt printer, then the window on the menu. Blocks until the window is closed.
 * On the JVM this is MainKt.startApp(), which the launcher calls by reflection; the Kotlin name
 * differs so that Launcher.kt's own startApp(config) calls keep meaning the launcher's function.
 */
@JvmName("startApp")
fun startKeikoPos() {
    val workDir = File(System.getProperty("user.dir"))
    DatabaseHelper.open(File(workDir, DATABASE_FILE_NAME).path)
    val sessionManager = SessionManager(File(workDir, SessionManager.DEFAULT_FILE_NAME))
    AppState.sessionManager = sessionManager
    AppState.repositorySwitcher = RepositorySwitcher(DatabaseHelper.database)
    AppState.receiptService = ReceiptService(sessionManager)

    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "KeikoPOS - ${sessionManager.storeName}",
            state = rememberWindowState(width = 1280.dp, height = 720.dp)
        ) {
            MaterialTheme {
                Navigator(MenuScreen())
            }
        }
    }
}

fun main() = startKeikoPos()
