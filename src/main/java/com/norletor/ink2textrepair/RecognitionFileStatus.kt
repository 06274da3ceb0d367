/*
 * Outcome of checking one file; UNCHECKED until a check runs.
 */
package com.norletor.ink2textrepair

enum class RecognitionFileStatus {
    OK,
    CORRUPTED,
    MISSING,
    UNCHECKED
}
