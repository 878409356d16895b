/*
 * Tests the launcher's update steps against a temporary install whose "app" folder holds the
 * program's files. Each test first points user.dir at that temporary install and puts it back
 * afterwards. Configurations are built from real files in the app folder with update4j's
 * Configuration builder.
 */
package snr.keikopos

import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.update4j.Configuration
import org.update4j.FileMetadata

class LauncherTest {
    /**
     * Kept so tearDown can put user.dir back for later tests.
     */
    private val oldUserDir = System.getProperty("user.dir")
    private lateinit var appDir: Path

    @BeforeTest
    fun setUp() {
        // A new temporary install for each test, so no test sees another's files.
        val installDir = Files.createTempDirectory("keikopos-launcher")
        appDir = installDir.resolve("app").createDirectories()
        System.setProperty("user.dir", installDir.toString())
    }

    @AfterTest
    fun tearDown() {
        System.setProperty("user.dir", oldUserDir)
    }

    /** A configuration naming the given jars of the app folder (each file must exist). */
    private fun configOf(vararg names: String): Configuration =
        Configuration.builder().baseUri("http://localhost/").basePath(appDir)
            .files(names.map { FileMetadata.readFrom(appDir.resolve(it)).path(it) })
            .build()

    /**
     * The old heap options -Xmx512m and -Xms128m both go, -Xmx2g comes first, other options stay
     * in order, and the classpath is rewritten to the configuration's jar.
     */
    @Test
    fun regenerateCfgKeepsJavaOptionsButHeapAndSetsXmx2g() {
        // The jar must exist, because configOf reads each named file.
        appDir.resolve("keikopos.jar").writeText("jar")
        appDir.resolve("KeikoPOS.cfg").writeText(
            """
            [Application]
            app.classpath=${'$'}APPDIR/old.jar
            app.mainclass=snr.keikopos.LauncherKt

            [JavaOptions]
            java-options=-Xmx512m
            java-options=-Xms128m
            java-options=-Dskiko.renderApi=SOFTWARE
            """.trimIndent()
        )

        regenerateCfg(configOf("keikopos.jar"))

        val lines = appDir.resolve("KeikoPOS.cfg").readLines()
        // The option lines after the [JavaOptions] header, blank lines skipped.
        val options = lines.dropWhile { it != "[JavaOptions]" }.drop(1).filter { it.isNotBlank() }
        assertEquals(listOf("java-options=-Xmx2g", "java-options=-Dskiko.renderApi=SOFTWARE"), options)
        assertTrue(lines.any { it.startsWith("app.classpath=") && it.endsWith("keikopos.jar") })
        assertFalse(lines.any { "old.jar" in it })
    }

    /**
     * lib-0.9.jar is an old version the configuration no longer names, so it is deleted. The .txt
     * file survives because only jars are pruned.
     */
    @Test
    fun pruneAppDirectoryRemovesJarsTheConfigDoesNotName() {
        listOf("keikopos.jar", "lib-1.0.jar", "lib-0.9.jar", "notes.txt").forEach { appDir.resolve(it).writeText(it) }

        pruneAppDirectory(configOf("keikopos.jar", "lib-1.0.jar"))

        assertTrue(appDir.resolve("keikopos.jar").exists())
        assertTrue(appDir.resolve("lib-1.0.jar").exists())
        assertFalse(appDir.resolve("lib-0.9.jar").exists())
        assertTrue(appDir.resolve("notes.txt").exists(), "only jars are pruned")
    }

    @Test
    fun startAppAfterAnUpdateRunsTheProgramFromTheConfigsFiles() {
        // An updated program jar whose MainKt.startApp() records the jar it was loaded from
        val src = Files.createTempDirectory("keikopos-src")
        src.resolve("MainKt.java").writeText("package snr.keikopos; public class MainKt { public static void startApp() { System.setProperty(" +
            "\"keikopos.loadedFrom\", String.valueOf(MainKt.class.getProtectionDomain().getCodeSource().getLocation())); } }")
        // Needs a JDK, because getSystemJavaCompiler gives null on a bare runtime. Exit code 0
        // means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "$src", "${src.resolve("MainKt.java")}"))
        val jar = appDir.resolve("keikopos.jar")
        // The jar holds only MainKt.class, so a passing test shows startApp loaded the program
        // from this jar.
        JarOutputStream(Files.newOutputStream(jar)).use {
            it.putNextEntry(JarEntry("snr/keikopos/MainKt.class"))
            it.write(Files.readAllBytes(src.resolve("snr/keikopos/MainKt.class")))
        }

        startApp(configOf("keikopos.jar"))

        // Polls up to 100 × 50 ms = 5 s, so the test also passes if startApp runs the program on
        // another thread.
        repeat(100) { if (System.getProperty("keikopos.loadedFrom") == null) Thread.sleep(50) }
        // clearProperty returns the recorded location and removes it, so a later run starts with
        // no value.
        assertEquals("${jar.toUri().toURL()}", System.clearProperty("keikopos.loadedFrom"))
    }
}
