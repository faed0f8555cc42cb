/*
 * Reads the EXIF orientation tag from bytes or from a file path, so callers can rotate an image
 * upright before it is encoded.
 */
package exif

import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File

/**
 * The EXIF orientation as degrees to rotate: 0, 90, 180 or 270.
 */
object ExifReader {
    fun rotationOf(bytes: ByteArray): Int = rotationOf(ExifInterface(ByteArrayInputStream(bytes)))

    fun rotationOfFile(file: File): Int = rotationOf(ExifInterface(file.absolutePath))

    private fun rotationOf(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
