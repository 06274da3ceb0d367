/*
 * Checks the shared ink recognition files on external storage against SHA-256 checksums listed in
 * the bundled checksum.txt, and restores bad files from bundled assets at the same relative paths.
 * At start it loads the checksums into infoByPath, the one piece of state shared by the check,
 * repair and display steps. A check rewrites every entry's status and redraws the list. Repair
 * acts only on entries that a previous check marked CORRUPTED or MISSING, so the repair button
 * runs a fresh check right after. Any exception replaces the list with an error text.
 */
package com.norletor.ink2textrepair

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norletor.ink2textrepair.databinding.ActivityMainBinding
import java.io.File

class MainActivity : AppCompatActivity() {
    
    private companion object {
        /**
         * Request code that links the permission request below to its result in
         * onRequestPermissionsResult.
         */
        const val WRITE_EXTERNAL_STORAGE_REQUEST = 19

        /**
         * Appended to the directory three levels above getExternalFilesDir(null); with the usual
         * .../Android/data/<package>/files layout, that lands under .../Android/obb.
         */
        const val INK_RECOGNITION_FILES_PATH = "obb/SMART/shared/iink/recognition_assets_text"
    }

    private lateinit var binding: ActivityMainBinding

    /**
     * Keyed by path relative to the recognition directory; mutableMapOf keeps insertion order, so
     * rows appear in checksum-file order.
     */
    private val infoByPath: MutableMap<String, RecognitionFileInfo> = mutableMapOf()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.checkButton.setOnClickListener {
            try {
               checkRecognitionFilesForErrors()
            } catch (error: Exception) {
                showErrorMessage(error)
            }
        }

        binding.repairButton.setOnClickListener {
            try {
                repairRecognitionFilesWithErrors()
                checkRecognitionFilesForErrors()
            } catch (error: Exception) {
                showErrorMessage(error)
            }
        }

        // The map must be filled before any check; while permission is still being requested, the
        // first check runs from onRequestPermissionsResult instead.
        try {
            parseChecksumFile()
            if (requestWriteExternalStoragePermissions()) {
                checkRecognitionFilesForErrors()
            }
        } catch (error: Exception) {
            showErrorMessage(error)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {

            WRITE_EXTERNAL_STORAGE_REQUEST -> {
                // An empty result array is treated the same as a refusal.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        checkRecognitionFilesForErrors()
                    } catch (error: Exception) {
                        showErrorMessage(error)
                    }
                } else {
                    showErrorMessage(RuntimeException("WRITE_EXTERNAL_STORAGE permission rejected by user."))
                }
            }
        }
    }

    /**
     * Returns true only when the permission is already held; otherwise it starts the request and
     * returns false.
     */
    private fun requestWriteExternalStoragePermissions(): Boolean {
        val writeExternalStoragePermissionStatus = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writeExternalStoragePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                WRITE_EXTERNAL_STORAGE_REQUEST)
            return false
        }
        return true
    }

    private fun parseChecksumFile() {

        val checksumText = assets.open("checksum.txt").bufferedReader().use {
            it.readText()
        }

        // Each line is expected as checksum, two spaces, relative path, so 'ab12  dir/a.bin' gives
        // key 'dir/a.bin' with checksum 'ab12'; lines that do not split into exactly two parts,
        // such as a trailing empty line, are skipped.
        checksumText.split("\n").forEach {
            val entry = it.split("  ")
            if (entry.size == 2) {
                infoByPath[entry[1]] = RecognitionFileInfo(entry[0])
            }
        }
    }

    private fun checkRecognitionFilesForErrors() {

        val recognitionFilesDirectoryPath = getRecognitionDirectoryPath()

        // Only existing keys are reassigned, which leaves the map's structure unchanged, so
        // updating entries during iteration is allowed.
        infoByPath.forEach { entry ->
            val file = File("$recognitionFilesDirectoryPath/${entry.key}")
            // A file that exists but is hidden, unreadable or not writable counts as MISSING, not
            // CORRUPTED; the hash match is case-sensitive against lowercase hex.
            val status = when {
                file.isAccessibleFile() -> {
                    if (file.sha256HashContent() == entry.value.checksum) {
                        RecognitionFileStatus.OK
                    } else {
                        RecognitionFileStatus.CORRUPTED
                    }
                }
                else -> RecognitionFileStatus.MISSING
            }
            infoByPath[entry.key] = RecognitionFileInfo(status, entry.value.checksum)
        }

        showCheckResults()
    }

    private fun repairRecognitionFilesWithErrors() {

        // Entries still UNCHECKED or already OK are skipped, so this does nothing unless a check
        // has run first.
        infoByPath.forEach {
            when (it.value.status) {
                RecognitionFileStatus.CORRUPTED -> {
                    val file = File("${getRecognitionDirectoryPath()}/${it.key}")
                    file.delete()
                    copy(it.key, file)
                }
                RecognitionFileStatus.MISSING -> {
                    val file = File("${getRecognitionDirectoryPath()}/${it.key}")
                    // Parent folders are created because a whole subfolder may be absent, and the
                    // output stream cannot be opened without them.
                    file.parentFile?.mkdirs()
                    copy(it.key, file)
                }
                else -> { /* no-op */ }
            }
        }
    }

    private fun getRecognitionDirectoryPath(): String {

        val recognitionDirectory: File? = getExternalFilesDir(null)?.parentFile?.parentFile?.parentFile?.let {
            File(it.toString() + "/$INK_RECOGNITION_FILES_PATH")
        }

        // Checked on every call, so a check or repair fails with an error instead of touching
        // files when the root directory is absent.
        if (recognitionDirectory == null) {
            throw RuntimeException("Missing ink recognition directory.")
        } else if (recognitionDirectory.isNotAccessibleDirectory()) {
            throw RuntimeException("Missing or inaccessible ink recognition directory. Tried ${recognitionDirectory.canonicalPath}")
        } else {
            return recognitionDirectory.canonicalPath
        }
    }

    private fun showCheckResults() {
        // Cleared first so that repeated checks do not stack up rows.
        binding.fileListView.removeAllViews()
        infoByPath.forEach {
            appendCheckResult(it.key, it.value.status)
        }
    }

    private fun showErrorMessage(error: Exception) {
        // Only the message reaches the screen; the stack trace goes to standard error, because
        // printStackTrace's result is not appended.
        val exceptionMessage = buildString {
            append(error.message?: "Something went wrong!")
            append('\n')
            error.printStackTrace()
        }

        // Nothing in this class enables the buttons again, so the screen stays in this error state
        // after any failure.
        binding.checkButton.isEnabled = false
        binding.repairButton.isEnabled = false

        binding.fileListScrollView.visibility = View.GONE
        binding.errorTextView.visibility = View.VISIBLE
        binding.errorTextView.text = exceptionMessage
    }

    private fun appendCheckResult(name: String, status: RecognitionFileStatus) {
        TextView(this).apply {
            text = "$name : ${status.toEntryText()}"
            setBackgroundColor(status.toEntryBackgroundColor())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }.also {
            binding.fileListView.addView(it)
        }
    }

    /**
     * Streams the asset into the file and overwrites any existing content; use closes both streams
     * even if copying throws.
     */
    private fun copy(asset: String, output: File) {
        assets.open(asset).use { input ->
            output.outputStream().use {
                input.copyTo(it)
            }
        }
    }
}
