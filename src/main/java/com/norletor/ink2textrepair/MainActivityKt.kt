/*
 * Extension helpers for the activity: a label and a row colour for each status, a SHA-256 hash of
 * a file's content, and file access checks.
 */
@file:JvmName("MainActivityKt")

package com.norletor.ink2textrepair

import java.io.File
import java.security.MessageDigest

fun RecognitionFileStatus.toEntryText(): String = when (this) {
    RecognitionFileStatus.OK -> "OK"
    RecognitionFileStatus.CORRUPTED -> "CORRUPTED"
    RecognitionFileStatus.MISSING -> "MISSING"
    RecognitionFileStatus.UNCHECKED -> "UNCHECKED"
}

fun RecognitionFileStatus.toEntryBackgroundColor(): Int = when (this) {
    RecognitionFileStatus.OK -> 0xFF00FF00.toInt()
    RecognitionFileStatus.CORRUPTED -> 0xFFFFFF00.toInt()
    RecognitionFileStatus.MISSING -> 0xFFFF0000.toInt()
    RecognitionFileStatus.UNCHECKED -> 0xFFFFFFFF.toInt()
}

/**
 * Reads the whole file into memory and formats each digest byte as two lowercase hex digits,
 * giving 64 characters to compare with checksum.txt.
 */
fun File.sha256HashContent(): String {
    return MessageDigest.getInstance("SHA-256").digest(readBytes()).fold(StringBuilder()) { sb, it ->
        sb.append("%02x".format(it))
    }.toString()
}

fun File.isAccessibleFile(): Boolean {
    return exists() && isFile && !isHidden && canRead() && canWrite()
}

fun File.isAccessibleDirectory(): Boolean {
    return exists() && isDirectory && canRead()
}
fun File.isNotAccessibleDirectory(): Boolean {
    return !isAccessibleDirectory()
}
