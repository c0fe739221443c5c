// The start example: runs the app the way Android does, under Robolectric as the host, against the
// gateway stand-in, and plays a plain steps file, printing the screen after each step.
//
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
//     -Dexec.mainClass=com.brasavex.example.RunStepsKt -Dexec.arguments="example/steps/login-and-prompt.txt"
//
// Options after the steps file: `--gateway URL` uses a stand-in started on its own (README) instead
// of one started here; `--asr URL --asr-key KEY` saves the speech endpoint settings.
// Steps (one a line, `#` starts a comment):
//   tap TEXT | hold TEXT | type TARGET => VALUE | enter TARGET | back | foreground | wait TEXT |
//   idle MS | link URL | share PATH | pick PATH | mic on|off | page | close | screen
package com.brasavex.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brasavex.stubs.gateway.GatewayStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val a = if (args.size == 1) args[0].split(" ").filter { it.isNotBlank() } else args.toList()
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("brasavex.steps", a.firstOrNull() ?: error("usage: STEPS-FILE [--gateway URL] [--asr URL --asr-key KEY]"))
    a.zipWithNext().forEach { (k, v) -> if (k.startsWith("--")) System.setProperty("brasavex.${k.drop(2)}", v) }
    val r = JUnitCore.runClasses(StepsRun::class.java)
    r.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StepsRun {
    @Test
    fun run() {
        val base = System.getProperty("brasavex.gateway") ?: run {
            val ws = Files.createTempDirectory("ws").toFile().also { File(it, "README.md").writeText("# demo\nhello workspace\n") }
            GatewayStandIn(GatewayStandIn.Settings(workspace = ws, skills = Files.createTempDirectory("skills").toFile())).start().baseUrl
        }
        AppHost.pointAt(base)
        System.getProperty("brasavex.asr")?.let { asr ->
            AppHost.context().getSharedPreferences("brasavex", Context.MODE_PRIVATE).edit()
                .putString("sk-asr-endpoint", asr).putString("sk-asr-key", System.getProperty("brasavex.asr-key") ?: "")
                .putString("sk-asr-key-user", "1").commit()
        }
        shadowOf(AppHost.context() as Application).grantPermissions(Manifest.permission.RECORD_AUDIO) // the user allowed the microphone
        val screens = ArrayList<Screen>()
        screens += AppHost.launch()
        show("start", screens.last())
        for (raw in File(System.getProperty("brasavex.steps")).readLines()) {
            val line = raw.substringBefore(" #").trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            val s = screens.last()
            when (cmd) {
                "tap" -> s.tap(arg)
                "hold" -> s.longPress(arg)
                "type" -> s.type(arg.substringBefore("=>").trim(), arg.substringAfter("=>").trim())
                "enter" -> s.enter(arg)
                "back" -> s.back()
                "foreground" -> s.backgroundAndReturn()
                "wait" -> s.waitText(arg, 30)
                "idle" -> AppHost.idle(arg.toLong())
                "link" -> deliver(s, Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "share" -> deliver(s, Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(arg))))
                "pick" -> pick(screens.first().activity, File(arg))
                "page" -> screens += s.openedPage()
                "close" -> { s.activity.finish(); s.controller.pause().stop().destroy(); screens.removeAt(screens.size - 1); AppHost.idle(300) }
                "mic" -> MicSource.loud = arg == "on"
                "screen" -> {}
                else -> error("unknown step: $line")
            }
            show(line, screens.last())
        }
    }

    private fun show(step: String, s: Screen) {
        println("=== $step  [${s.activity.javaClass.simpleName}]")
        println(s.delegator.viewTreeText().lines().filter { it.isNotBlank() && it.trim() != "View" }.joinToString("\n"))
    }

    /** A link or share reaching the running launcher (singleTask): onNewIntent. */
    private fun deliver(s: Screen, i: Intent) {
        s.controller.newIntent(i)
        AppHost.idle(300)
    }

    /** Answers the system file picker the app opened with [f], to the activity that started it (MainActivity, also for a page). */
    private fun pick(a: Activity, f: File) {
        val sa = shadowOf(a)
        val req = sa.nextStartedActivityForResult ?: error("the app has not opened the file picker")
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        AppHost.idle(300)
    }
}
