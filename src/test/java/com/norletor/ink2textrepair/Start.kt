/*
 * Runs the app's start on the JVM: it builds the shared folder, grants the permission, starts
 * MainActivity and prints the screen, then replays the taps named in the taps property. The
 * top-level helpers are shared with MainActivityTest.
 */
package com.norletor.ink2textrepair

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start: Robolectric, as the Android host here, runs MainActivity from the manifest.
 * mvn -q test -Dtest=Start [-Dshared=<folder>] [-Dtaps=check,repair]
 * It makes the shared folder as the other app would (a copy of -Dshared, else empty), grants
 * WRITE_EXTERNAL_STORAGE as a user tapping Allow would, then prints the screen after the start
 * and after each tap.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // With no shared property, from is null and the folder is only created, empty.
        makeSharedFolder(System.getProperty("shared")?.let(::File))
        grantWriteExternalStorage()
        val activity = startMainActivity()
        printScreen(activity)
        // An absent property or a trailing comma means no extra tap; "check, repair" gives two
        // after trim, and an unknown name makes getValue throw.
        System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() }.forEach {
            println("> tap $it")
            tap(activity, mapOf("check" to R.id.check_button, "repair" to R.id.repair_button).getValue(it.trim()))
            printScreen(activity)
        }
    }

    private fun printScreen(activity: MainActivity) {
        val error = activity.findViewById<TextView>(R.id.error_text_view)!!
        // Only one of the error text and the list is printed.
        if (error.visibility == View.VISIBLE) println(error.text.trim()) else rows(activity).forEach { println(it.text) }
        println("check button enabled: ${button(activity, R.id.check_button).isEnabled}, " +
            "repair button enabled: ${button(activity, R.id.repair_button).isEnabled}")
    }
}

/** Where MainActivity looks: the third parent of getExternalFilesDir(null), then the app's path. */
fun sharedFolder(): File = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
    .parentFile!!.parentFile!!.parentFile!!.resolve("obb/SMART/shared/iink/recognition_assets_text")

/**
 * mkdirs comes first so the folder exists even when from is null; overwrite replaces files already
 * there.
 */
fun makeSharedFolder(from: File?): File =
    sharedFolder().also { it.mkdirs(); from?.copyRecursively(it, overwrite = true) }

fun grantWriteExternalStorage() =
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE)

/**
 * setup takes the activity through create, start and resume and makes it visible before returning.
 */
fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun button(activity: MainActivity, id: Int): Button = activity.findViewById<Button>(id)!!

fun tap(activity: MainActivity, id: Int) {
    button(activity, id).performClick()
}

/**
 * Casts every child of the file list to TextView, one per file row.
 */
fun rows(activity: MainActivity): List<TextView> =
    activity.findViewById<LinearLayout>(R.id.file_list_view)!!.run { (0 until childCount).map { getChildAt(it) as TextView } }
