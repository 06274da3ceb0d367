/*
 * Drives MainActivity under Robolectric against a shared folder built from src/main/assets,
 * checking the status rows, the permission answer, both buttons and the error state. Each test
 * prepares the folder and grants or withholds WRITE_EXTERNAL_STORAGE before startMainActivity,
 * since the list is filled during start; the helpers in Start.kt do that setup.
 */
package com.norletor.ink2textrepair

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A path relative to the working directory, holding the reference copies the folder is built
     * from and compared to after repair.
     */
    private val assets = File("src/main/assets")

    /**
     * Row texts in on-screen order; empty while no list has been drawn.
     */
    private fun texts(activity: MainActivity) = rows(activity).map { it.text.toString() }

    /**
     * contains lets callers pass only the start of a message whose path part varies.
     */
    private fun assertErrorShown(activity: MainActivity, message: String) {
        val error = activity.findViewById<TextView>(R.id.error_text_view)!!
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(error.text.toString(), error.text.contains(message))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.file_list_scroll_view)!!.visibility)
        assertFalse(button(activity, R.id.check_button).isEnabled)
        assertFalse(button(activity, R.id.repair_button).isEnabled)
    }

    /** One good, one changed and one missing file, as the other app might leave them. */
    private fun makeDamagedSharedFolder(): File = makeSharedFolder(assets).also {
        // Appending changes the bytes, so text.res reads CORRUPTED; deleting lang makes en_US.res
        // MISSING, and conf/text.conf stays OK.
        it.resolve("resources/text.res").appendText("changed")
        it.resolve("resources/lang").deleteRecursively()
    }

    private val damagedRows = listOf(
        "conf/text.conf : OK", "resources/text.res : CORRUPTED", "resources/lang/en_US.res : MISSING")

    @Test
    fun startWithPermissionListsEachFileWithItsStatusColour() {
        makeDamagedSharedFolder()
        grantWriteExternalStorage()
        val activity = startMainActivity()
        assertEquals(damagedRows, texts(activity))
        // One opaque ARGB colour per status, in the row order OK, CORRUPTED, MISSING.
        assertEquals(listOf(0xFF00FF00.toInt(), 0xFFFFFF00.toInt(), 0xFFFF0000.toInt()),
            rows(activity).map { (it.background as ColorDrawable).color })
    }

    @Test
    fun permissionAnswer() {
        makeDamagedSharedFolder()
        val refused = startMainActivity()
        // Without the grant, the activity asked for the permission while starting; this is that
        // request.
        val request = shadowOf(refused).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertTrue(texts(refused).isEmpty())
        // Answering denied puts the activity in the error state instead of listing files.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertErrorShown(refused, "WRITE_EXTERNAL_STORAGE permission rejected by user.")

        // This second activity also starts without the grant; granting before the answer lets its
        // file checks run.
        val granted = startMainActivity()
        grantWriteExternalStorage()
        granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(damagedRows, texts(granted))
    }

    @Test
    fun checkButtonRedrawsTheListAfterAFileChanged() {
        val folder = makeSharedFolder(assets)
        grantWriteExternalStorage()
        val activity = startMainActivity()
        // The change comes after start, so the list shows it only once check reruns the
        // comparison.
        folder.resolve("conf/text.conf").writeText("changed")
        tap(activity, R.id.check_button)
        assertEquals(listOf("conf/text.conf : CORRUPTED", "resources/text.res : OK",
            "resources/lang/en_US.res : OK"), texts(activity))
    }

    @Test
    fun repairButtonRestoresChangedAndMissingFilesFromTheAssets() {
        val folder = makeDamagedSharedFolder()
        grantWriteExternalStorage()
        val activity = startMainActivity()
        tap(activity, R.id.repair_button)
        for (path in listOf("resources/text.res", "resources/lang/en_US.res")) {
            // Byte equality with the assets shows repair copied the reference files back,
            // recreating resources/lang.
            assertArrayEquals(path, assets.resolve(path).readBytes(), folder.resolve(path).readBytes())
        }
        // replaceAfter swaps each status for OK, e.g. "resources/text.res : CORRUPTED" becomes
        // "resources/text.res : OK", showing the list was redrawn.
        assertEquals(damagedRows.map { it.replaceAfter(" : ", "OK") }, texts(activity))
    }

    @Test
    fun missingSharedFolderShowsItsErrorAndDisablesTheButtons() {
        // No folder is made here, so the answer leads to the error naming the canonical path that
        // was tried.
        val answered = startMainActivity()
        grantWriteExternalStorage()
        answered.onRequestPermissionsResult(shadowOf(answered).lastRequestedPermission.requestCode,
            arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertErrorShown(answered, "Missing or inaccessible ink recognition directory. Tried ${sharedFolder().canonicalPath}")
        // The grant persists on the application, so this fresh start skips the request and shows
        // the same error.
        assertErrorShown(startMainActivity(), "Missing or inaccessible ink recognition directory.")

        val folder = makeSharedFolder(assets)
        val activity = startMainActivity()
        // Deleting after a good start checks that tapping check notices the folder is gone.
        folder.deleteRecursively()
        tap(activity, R.id.check_button)
        assertErrorShown(activity, "Missing or inaccessible ink recognition directory.")
    }
}
