/*
 * Pairs a file's latest check result with its expected checksum.
 */
package com.norletor.ink2textrepair

data class RecognitionFileInfo(val status: RecognitionFileStatus, val checksum: String) {
    constructor(checksum: String): this(RecognitionFileStatus.UNCHECKED, checksum)
}
