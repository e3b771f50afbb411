/*
 * Reads the whole file into memory at once, so the file's size bounds the memory used.
 */
package br.com.dorlato.mobypharma.core.utils

import android.util.Base64
import java.io.File

object ImageUtil {

    /** The file's bytes as one-line Base64. */
    fun convertImageFileToBase64(file: File): String =
        Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
