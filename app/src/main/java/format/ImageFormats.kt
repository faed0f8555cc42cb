/*
 * Maps a Dart format code to an Encoder. The Encoder decodes a source file, scales and rotates it
 * in one matrix pass, optionally flattens transparency onto white, and compresses the result to a
 * stream. forFormat returns null for any code other than 0, 1 or 2, and the compression tests show
 * that null ends as a null answer to Dart.
 */
package format

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import java.io.IOException
import java.io.OutputStream

/**
 * Encoders by the Dart side's format code: 0 JPEG, 1 PNG, 2 WEBP.
 */
object ImageFormats {
    fun forFormat(format: Int): Encoder? = when (format) {
        0 -> Encoder(Bitmap.CompressFormat.JPEG)
        1 -> Encoder(Bitmap.CompressFormat.PNG)
        // WEBP is deprecated on newer Android versions, and the suppression covers only this
        // branch.
        @Suppress("DEPRECATION")
        2 -> Encoder(Bitmap.CompressFormat.WEBP)
        else -> null
    }

    class Encoder(private val format: Bitmap.CompressFormat) {
        /**
         * Scales the image, keeping its aspect ratio, to fit width x height (and maxWidth x
         * maxHeight where they are above 0) without scaling it up, then rotates it.
         */
        fun encode(
            context: Context,
            srcPath: String,
            out: OutputStream,
            width: Int,
            height: Int,
            quality: Int,
            rotate: Int,
            keepAlpha: Boolean,
            maxWidth: Int,
            maxHeight: Int
        ) {
            val src = BitmapFactory.decodeFile(srcPath) ?: throw IOException("cannot decode $srcPath")
            // With a 4000x3000 source and a 1920x1080 target, scale = min(1, 0.48, 0.36) = 0.36,
            // giving 1440x1080. Adding maxWidth 1000 lowers the scale to 0.25, giving 1000x750. A
            // target larger than the source keeps the scale at 1.
            var scale = minOf(1f, width.toFloat() / src.width, height.toFloat() / src.height)
            if (maxWidth > 0) scale = minOf(scale, maxWidth.toFloat() / src.width)
            if (maxHeight > 0) scale = minOf(scale, maxHeight.toFloat() / src.height)
            val matrix = Matrix().apply {
                postScale(scale, scale)
                postRotate(rotate.toFloat())
            }
            // With filtering on, createBitmap applies the scale and rotation together, and a 90 or
            // 270 rotation swaps width and height.
            var bitmap = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            // This matters mostly for JPEG, which has no alpha channel.
            if (!keepAlpha && bitmap.hasAlpha()) {
                // Transparent pixels become white.
                val opaque = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                Canvas(opaque).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(bitmap, 0f, 0f, null)
                }
                opaque.setHasAlpha(false)
                bitmap = opaque
            }
            // PNG is lossless and ignores quality.
            bitmap.compress(format, quality, out)
        }
    }
}
