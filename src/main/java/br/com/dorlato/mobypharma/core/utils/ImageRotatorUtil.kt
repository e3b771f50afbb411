/*
 * Loads a picture file at a workable size and turned upright. A bounds-only decode reads the size
 * without pixels, and the sample size is picked from it. The real decode uses that sample, then
 * the EXIF orientation picks a rotation applied through a Matrix.
 */
package br.com.dorlato.mobypharma.core.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

object ImageRotatorUtil {

    private const val MAX_SIZE = 1024

    /**
     * Decodes the image with its longer side brought near MAX_SIZE (power-of-two sampling) and
     * turns it upright per its EXIF orientation (unreadable EXIF: as is). Null when the file is not an image.
     */
    fun handleBitmapDownsamplingAndRotation(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)

        var sample = 1
        // Doubles while halving once more still leaves the longer side at or above MAX_SIZE. A
        // 4000 px side gives sample 2 (4000/2 = 2000 goes on, 4000/4 = 1000 stops), so it decodes
        // at 2000 px. When the bounds decode fails, outWidth is -1 and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIZE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(file.path, options) ?: return null

        val orientation = try {
            ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // No rotation needed: the decoded bitmap is returned without a copy.
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
