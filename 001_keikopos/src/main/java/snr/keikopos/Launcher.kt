/*
 * Keeps an installed application current before it starts. main finds the install folder by
 * walking up from the launcher jar to the first ancestor with an app directory, sets user.dir to
 * it, reads an update4j Configuration from a remote config.xml and asks the user to confirm when
 * any listed file needs updating. performUpdateWithProgress downloads on a worker thread behind a
 * progress window. When that succeeds it prunes jars in app that the config does not list,
 * rewrites KeikoPOS.cfg, and then loads MainKt by reflection through startApp. pruneAppDirectory
 * and regenerateCfg read user.dir, so main must set it first, and log only writes after initLogger
 * has set logFilePath.
 */
package snr.keikopos

import java.awt.BorderLayout
import java.awt.GridLayout
import java.io.File
import java.io.InputStreamReader
import java.net.URI
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.stream.Collectors
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import org.update4j.Configuration
import org.update4j.FileMetadata
import org.update4j.service.UpdateHandler

// Logging
private lateinit var logFilePath: Path
/**
 * Creates installDir/logs/launcher.log if it is missing. Any failure is only printed and leaves
 * logFilePath unset, so later log calls fail inside their own catch and print instead of writing.
 */
private fun initLogger(installDir: Path) {
    try {
        val logs = installDir.resolve("logs")
        if (!Files.exists(logs)) Files.createDirectories(logs)
        logFilePath = logs.resolve("launcher.log")
        if (!Files.exists(logFilePath)) Files.createFile(logFilePath)
        log("=== Launcher started: ${Instant.now()} ===")
    } catch (e: Exception) { println("Failed init logger: ${e.message}") }
}
/**
 * Opens, appends and closes the file on every call, so each line is on disk as soon as this
 * returns. Before initLogger has run, reading the lateinit field throws an exception that the
 * catch here handles.
 */
private fun log(msg: String) {
    try {
        val ts = Instant.now().toString()
        val line = "[$ts] $msg" + System.lineSeparator()
        Files.newBufferedWriter(logFilePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND).use { it.write(line) }
    } catch (e: Exception) { println("Failed write log: ${e.message}") }
}

class Launcher // Launcher::class below finds the jar (or classes folder) this code runs from

fun main(args: Array<String>) {
    val location = Launcher::class.java.protectionDomain.codeSource.location.toURI().toString()
    // A location not ending in .jar means the code runs from a classes folder, which counts as
    // development.
    val isDevelopment = !location.endsWith(".jar")
    val isDebugArg = args.contains("debug") || System.getProperty("debug") == "true" || System.getProperty("idea.debugger.active") == "true" || System.getProperty("visualvm.id") != null

    // In this path the install directory is never searched, user.dir is unchanged and the logger
    // is never set up. startApp gets no config, so MainKt loads from the launcher's own class
    // loader.
    if (isDevelopment || isDebugArg) {
        println("Mode Debug/Development terdeteksi. Melewati pemeriksaan update...")
        startApp()
        return
    }

    val jarPath = Path.of(Launcher::class.java.protectionDomain.codeSource.location.toURI())

    // Coba cari folder yang benar-benar berisi 'app' dengan menelusuri ancestor
    var installDir: Path = jarPath.parent.parent
    // The search starts at the jar's own folder and stops at the first ancestor that has an app
    // directory. For example, from /opt/KeikoPOS/app/launcher.jar it tries /opt/KeikoPOS/app and
    // then /opt/KeikoPOS. The second has app, so it becomes installDir, which here matches the
    // parent.parent default.
    try {
        var candidate: Path? = jarPath.parent
        var found: Path? = null
        while (candidate != null) {
            val appCandidate = candidate.resolve("app")
            if (Files.exists(appCandidate) && Files.isDirectory(appCandidate)) {
                found = candidate
                break
            }
            candidate = candidate.parent
        }
        if (found != null) installDir = found else println("Warning: tidak menemukan folder 'app' di ancestor jar; menggunakan parent.parent: $installDir")
    } catch (e: Exception) { println("Warning: gagal mencari install dir secara rekursif: ${e.message}") }

    // pruneAppDirectory and regenerateCfg later resolve app against this property, so it must
    // point at installDir before an update runs.
    System.setProperty("user.dir", installDir.toAbsolutePath().toString())

    // Inisialisasi logger (setelah user.dir diset)
    try { initLogger(installDir) } catch (e: Exception) { println("Logger init failed: ${e.message}") }

    val workingMsg = "Working Directory set ke: ${System.getProperty("user.dir")}"
    println(workingMsg)
    try { log(workingMsg) } catch (_: Exception) {}

    // The base can be overridden with -Dkeikopos.updateUrl. It must end with a slash, because
    // config.xml is appended directly.
    val configUrlBase = System.getProperty("keikopos.updateUrl", "https://updater.example/share/updater/keikopos/")
    val configUrl = "${configUrlBase}config.xml"

    var config: Configuration? = null
    try {
        val checkMsg = "Memeriksa update dari $configUrl..."
        println(checkMsg)
        try { log(checkMsg) } catch (_: Exception) {}

        // use closes the network stream after parsing. Network and parse errors both reach the
        // outer catch, which runs the local version.
        config = URI.create(configUrl).toURL().openStream().use { input -> Configuration.read(InputStreamReader(input)) }

        config?.let { cfg ->
            val cfgMsg = "Config berhasil diunduh."
            println(cfgMsg)
            try { log(cfgMsg) } catch (_: Exception) {}

            // Cek file mana yang perlu diperbarui
            try {
                // Holds the path of every file that needs updating. If requiresUpdate throws, the
                // file is counted as needing an update.
                val differing = ArrayList<String>()
                for (meta in cfg.files) {
                    try {
                        // Use Update4j's built-in comparison when cfg contains hash/size
                        val needs = try {
                            meta.requiresUpdate()
                        } catch (e: Exception) {
                            // jika pemeriksaan gagal, anggap file perlu diperbarui
                            true
                        }
                        if (needs) differing.add(meta.path.toString())
                    } catch (_: Exception) {}
                }

                if (differing.isNotEmpty()) {
                    // Tampilkan dialog konfirmasi sebelum mengunduh
                    val preview = differing.take(10).joinToString(separator = "\n")
                    // At most 10 paths are listed. For 14 differing files the message says 14,
                    // shows the first 10 and then "...".
                    val msg = if (differing.size > 10) {
                        "Update baru tersedia untuk ${differing.size} file. Contoh:\n$preview\n...\n\nUnduh sekarang?"
                    } else {
                        "Update baru tersedia untuk ${differing.size} file:\n$preview\n\nUnduh sekarang?"
                    }

                    // The modal dialog blocks main. Choosing No or closing the dialog falls
                    // through to startApp with the local files.
                    val choice = JOptionPane.showConfirmDialog(null, msg, "Update Tersedia", JOptionPane.YES_NO_OPTION)
                    if (choice == JOptionPane.YES_OPTION) {
                        performUpdateWithProgress(cfg)
                        // This returns so that main does not also start the app, because the
                        // update path starts it itself once the download ends.
                        return
                    }
                    // User memilih TIDAK -> lanjutkan menjalankan aplikasi tanpa update
                }
            } catch (_: Exception) {
                // jika pemeriksaan perbandingan gagal, lanjutkan ke startApp sebagai fallback aman
            }
        }

    } catch (e: Exception) {
        val infoMsg = "Info: Gagal mengecek update (${e.message}). Menjalankan versi lokal..."
        println(infoMsg)
        try { log(infoMsg) } catch (_: Exception) {}
    }

    val runMsg = "Menjalankan aplikasi..."
    println(runMsg)
    try { log(runMsg) } catch (_: Exception) {}

    try {
        // startApp only starts a thread and returns at once. This catch sees nothing that fails
        // inside the app; startApp's own handler reports those errors.
        startApp()
    } catch (e: Exception) {
        e.printStackTrace()
        JOptionPane.showMessageDialog(null, "Gagal menjalankan aplikasi: ${e.message}")
    }
}

fun startApp(config: Configuration? = null) {
    // The app runs on a new thread. With a config, the class loader is built from the config's
    // file paths, with the platform loader as parent. Without one, the launcher's own loader is
    // used.
    Thread {
        try {
            // After an update the program is loaded from the config's files, as the updated KeikoPOS.cfg
            // names them, not from the launcher's classpath (the jars as they were at its start).
            val loader = config?.let { cfg -> URLClassLoader(cfg.files.map { it.path.toUri().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader()) }
            // Libraries that look classes up through the context loader then find the updated jars
            // rather than the launcher's classpath.
            loader?.let { Thread.currentThread().contextClassLoader = it }
            // Passing true runs MainKt's static initialisers now, so their errors land in the
            // catch below.
            val mainClass = Class.forName("snr.keikopos.MainKt", true, loader ?: Launcher::class.java.classLoader)
            val loadedFrom = "Aplikasi dimuat dari: ${mainClass.protectionDomain.codeSource?.location}"
            println(loadedFrom)
            try { log(loadedFrom) } catch (_: Exception) {}

            // Coba panggil method khusus startApp() di MainKt jika ada, jika tidak fallback ke main([Ljava/lang/String;)V
            val method = try {
                // A no-argument startApp is preferred. If MainKt has none, main(String[]) is used.
                mainClass.getMethod("startApp")
            } catch (e: NoSuchMethodException) {
                mainClass.getMethod("main", Array<String>::class.java)
            }

            // The parameter count tells the two methods apart, and main receives an empty argument
            // array.
            if (method.parameterCount == 1) {
                method.invoke(null, arrayOf<String>())
            } else {
                method.invoke(null)
            }

        } catch (e: Exception) {
            // The failure is printed, logged with its full stack trace, and shown in a dialog that
            // is posted to the event thread.
            e.printStackTrace()
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                log("Gagal menjalankan aplikasi: ${e.message}\n${sw}")
            } catch (_: Exception) {}
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(null, "Gagal menjalankan aplikasi: ${e.message}")
            }
        }
    }.start()
}

/**
 * The window is built on the caller's thread, and config.update runs on a separate worker thread
 * so the window keeps repainting.
 */
fun performUpdateWithProgress(config: Configuration) {
    val frame = JFrame("Mengunduh Update")
    val progressBar = JProgressBar(0, 100)
    val statusLabel = JLabel("Menyiapkan unduhan...")
    val currentFileLabel = JLabel(" ")
    // Tampilkan progress bar dalam mode indeterminate (bergerak) saat proses unduhan berlangsung
    progressBar.isIndeterminate = true
    progressBar.isStringPainted = false

    val panel = JPanel(BorderLayout(10, 10))
    panel.border = EmptyBorder(20, 20, 20, 20)
    val infoPanel = JPanel(GridLayout(2, 1, 5, 5))
    infoPanel.add(statusLabel)
    infoPanel.add(currentFileLabel)
    panel.add(infoPanel, BorderLayout.NORTH)
    panel.add(progressBar, BorderLayout.CENTER)
    frame.contentPane = panel
    frame.pack()
    // Setting the size after pack replaces the packed size with a fixed 450 by 150.
    frame.setSize(450, 150)
    frame.setLocationRelativeTo(null)
    // Closing the window exits the JVM, which stops the download.
    frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    frame.isVisible = true

    Thread {
        try {
            // Set from failed() and read both in succeeded() and after update returns.
            var hasFailed = false // Flag untuk melacak jika ada unduhan yang gagal
            // update calls the handler's methods as it goes; startDownloadFile fires once for each
            // file it downloads.
            config.update(object : UpdateHandler {
                override fun startDownloadFile(file: FileMetadata) {
                    SwingUtilities.invokeLater {
                        statusLabel.text = "Mengunduh..."
                        currentFileLabel.text = file.path.fileName.toString()
                    }
                }

                override fun failed(t: Throwable) {
                    hasFailed = true
                    t.printStackTrace()
                }

                // The work is queued on the event thread in this order: close the window, prune
                // and rewrite the cfg only if nothing failed, then start the app from the config's
                // files.
                override fun succeeded() {
                    SwingUtilities.invokeLater {
                        frame.dispose()
                        if (!hasFailed) {
                            pruneAppDirectory(config)
                            regenerateCfg(config)
                        }
                        startApp(config)
                    }
                }
            })
            if (hasFailed) error("unduhan file gagal") // failed() tanpa succeeded(): ke fallback di bawah
        } catch (e: Exception) {
            e.printStackTrace()
            log("Update gagal (${e.message}). Menjalankan versi lokal...")
            SwingUtilities.invokeLater {
                frame.dispose()
                // With no config, the app loads from the launcher's classpath as it was at
                // start-up.
                startApp() // Fallback: jalankan app walau update gagal
            }
        }
    }.start()
}

/**
 * Only file names are compared, so a listed jar whose path is in another folder still keeps a file
 * of the same name in app.
 */
fun pruneAppDirectory(config: Configuration) {
    try {
        val installDir = Paths.get(System.getProperty("user.dir"))
        val appDir = installDir.resolve("app").toFile()
        // Without an app directory there is nothing to prune.
        if (!appDir.exists() || !appDir.isDirectory) return

        // Kumpulkan nama file yang diharapkan berdasar path di konfigurasi (ambil nama file saja)
        val expectedNames = config.files.map { fm -> Paths.get(fm.path.toString()).fileName.toString() }.toSet()

        // Daftar JAR di folder app
        val files = appDir.listFiles() ?: emptyArray()

        // 1) Hapus JAR yang tidak disebut dalam config
        for (f in files) {
            // Only regular files with a jar extension in any case, such as Foo.JAR, are candidates
            // for deletion.
            if (!f.isFile) continue
            if (!f.extension.equals("jar", ignoreCase = true)) continue
            val name = f.name
            if (!expectedNames.contains(name)) {
                println("MENGHAPUS JAR USANG: $name")
                // If delete returns false, the file is scheduled for deletion when the JVM exits.
                if (!f.delete()) f.deleteOnExit()
            }
        }

        // 2) Hapus varian skiko native untuk platform lain berdasar daftar expected (prefix+platform)
        val platformJars = mapOf(
            "windows-x64" to "skiko-awt-runtime-windows-x64",
            "linux-x64" to "skiko-awt-runtime-linux-x64",
            "macos-x64" to "skiko-awt-runtime-macos-x64",
            "macos-arm64" to "skiko-awt-runtime-macos-arm64"
        )

        // The map entries are tried in order for each expected name, and break stops at the first
        // prefix that matches.
        for (expected in expectedNames) {
            try {
                for ((platform, prefix) in platformJars) {
                    if (expected.startsWith(prefix)) {
                        // jika expected termasuk platform saat ini, skip
                        val isCurrentPlatform = expected.contains(platform)
                        if (!isCurrentPlatform) {
                            // Hapus file yang cocok dengan prefix (kemungkinan varian lain)
                            println("MENGHAPUS VARIAN JAR (platform lain): $expected")
                            // cari file fisik yang cocok
                            val candidate = appDir.listFiles()?.firstOrNull { it.name == expected }
                            candidate?.let { f -> if (!f.delete()) f.deleteOnExit() }
                        }
                        break
                    }
                }
            } catch (_: Exception) {}
        }

    } catch (e: Exception) {
        /* non-fatal */
    }
}

// Regenera KeikoPOS.cfg berdasarkan daftar file yang ada di config.xml (App yang sebenarnya)
fun regenerateCfg(config: Configuration) {
    // The file is read first and then overwritten. Content before [JavaOptions] is replaced by a
    // fresh [Application] section, and if the file is missing nothing is written.
    try {
        // Gunakan user.dir yang sudah diset ke installDir (agar kompatibel dengan folder hasil jpackage)
        val installDir = Paths.get(System.getProperty("user.dir"))
        val appDir = installDir.resolve("app")
        val cfgFile = appDir.resolve("KeikoPOS.cfg").toFile()
        if (!cfgFile.exists()) {
            println("regenerateCfg: KeikoPOS.cfg tidak ditemukan di ${cfgFile.absolutePath}")
            return
        }

        val lines = cfgFile.readLines()
        // For example, the lines [JavaOptions], java-options=-Xmx512m, java-options=-Dfoo=1, an
        // empty line, [ArgOptions] and arguments=x split into three option lines and a later
        // section of two. Only -Dfoo=1 is kept beside the new -Xmx2g. Without a [JavaOptions]
        // line, both parts are empty.
        val afterJavaOptions = lines.dropWhile { it != "[JavaOptions]" }.drop(1)
        val javaOptions = afterJavaOptions.takeWhile { !it.startsWith("[") }
        // Sections after [JavaOptions] (such as [ArgOptions]) are written back as they are
        val laterSections = afterJavaOptions.drop(javaOptions.size)

        // Kumpulkan nama file jar dari config.xml
        val jarPaths = config.files.stream().map { it.path.fileName.toString() }.collect(Collectors.toList())

        // The writer truncates the file, which is safe here because its lines are already held in
        // memory.
        cfgFile.bufferedWriter().use { w ->
            w.write("[Application]")
            w.newLine()
            // The dollar sign is escaped, so the file gets the literal $APPDIR token for the
            // jpackage launcher to expand. Entries are joined with the platform path separator,
            // which is ';' on Windows and ':' elsewhere.
            w.write("app.classpath=" + jarPaths.joinToString(File.pathSeparator) { "\$APPDIR" + File.separator + it })
            w.newLine()
            // Naming this launcher as the main class means the next start checks for updates
            // again.
            w.write("app.mainclass=snr.keikopos.LauncherKt")
            w.newLine()
            w.newLine()
            w.write("[JavaOptions]")
            w.newLine()
            // Hardcode -Xmx2g pada konfigurasi otomatis
            w.write("java-options=-Xmx2g")
            w.newLine()
            javaOptions.forEach { line ->
                if (!line.startsWith("[") && line.isNotBlank() && !line.contains("Xmx") && !line.contains("Xms")) {
                    w.write(line)
                    w.newLine()
                }
            }
            laterSections.forEach { w.write(it); w.newLine() }
        }

        // The count is the number of files in the config, including any that are not jars.
        println("regenerateCfg: KeikoPOS.cfg berhasil diperbarui dengan ${jarPaths.size} JAR + -Xmx2g")
        log("KeikoPOS.cfg regenerated with ${jarPaths.size} jars + -Xmx2g")
    } catch (e: Exception) {
        println("regenerateCfg error: ${e.message}")
        try { log("regenerateCfg failed: ${e.message}") } catch (_: Exception) {}
    }
}
