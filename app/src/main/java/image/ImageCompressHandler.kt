/*
 * Handles two Flutter method-channel calls that compress an image from a source path: one returns
 * the encoded bytes and the other writes them to an output path. Each start method runs its work
 * on executor() and answers once through success. That answer is the bytes or the path when
 * encoding works, and null when the format has no encoder or encoding throws. Both read positional
 * arguments, optionally add the EXIF rotation to the requested one, and swap the target size for
 * 90 or 270 degrees before calling the encoder.
 */
package image

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import format.ImageFormats
import exif.ExifReader
import logging.ImageLog
import config.AppConfig

class ImageCompressHandler(
    private val call: MethodCall,
    result: MethodChannel.Result
) : MethodResultHandler(result) {

    /** Compress image and save in memory. */
    private fun compressToMemory(context: Context) {
        // Argument order here is srcPath, width, height, quality, rotate, keepExif, format,
        // keepAlpha, maxWidth, maxHeight; the file variant inserts outPath at index 4.
        val args = call.arguments as List<Any>
        val srcPath = args[0] as String
        val targetWidth = args[1] as Int
        val targetHeight = args[2] as Int
        val quality = args[3] as Int
        val rotate = args[4] as Int
        val keepExif = args[5] as Boolean
        val format = args[6] as Int
        val keepAlpha = args[7] as Boolean
        val maxWidth = args[8] as Int
        val maxHeight = args[9] as Int

        val encoder = ImageFormats.forFormat(format)
        if (encoder == null) {
            ImageLog.warn("No support format.")
            return success(null)
        }

        var rotateAngle = 0
        if (keepExif)
            // The EXIF angle is read only when keepExif is set; otherwise, or when the file cannot
            // be read, it stays 0 and the encoder's failure gives the null result.
            rotateAngle = try { ExifReader.rotationOf(File(srcPath).readBytes()) } catch (e: Exception) { 0 }

        // Example: target 1080x1920 with EXIF 90 passes 1920x1080 to the encoder.
        val (finalWidth, finalHeight) = if (rotateAngle == 90 || rotateAngle == 270) {
            // Swap width and height if orientation changed.
            Pair(targetHeight, targetWidth)
        } else {
            Pair(targetWidth, targetHeight)
        }

        // The angles are added without wrapping, so rotate 90 plus EXIF 270 passes 360.
        val finalRotateAngle = rotate + rotateAngle
        val outputStream = ByteArrayOutputStream()
        try {
            encoder.encode(
                context,
                srcPath,
                outputStream,
                finalWidth,
                finalHeight,
                quality,
                finalRotateAngle,
                keepAlpha,
                maxWidth,
                maxHeight
            )

            // toByteArray copies the buffer, and ByteArrayOutputStream.close has no effect, so the
            // finally block cannot alter the sent bytes.
            success(outputStream.toByteArray())
        } catch (e: Exception) {
            if (AppConfig.isDebug)
                e.printStackTrace()
            success(null)
        } finally {
            outputStream.close()
        }
    }

    /** Compress image and save to file. */
    private fun compressToFile(context: Context) {
        // Same layout as compressToMemory with outPath at index 4, which moves rotate through
        // maxHeight to indexes 5 to 10.
        val args = call.arguments as List<Any>
        val srcPath = args[0] as String
        val targetWidth = args[1] as Int
        val targetHeight = args[2] as Int
        val quality = args[3] as Int
        val outPath = args[4] as String
        val rotate = args[5] as Int
        val keepExif = args[6] as Boolean
        val format = args[7] as Int
        val keepAlpha = args[8] as Boolean
        val maxWidth = args[9] as Int
        val maxHeight = args[10] as Int

        // Here the EXIF data comes straight from the File, and it is read before the format check.
        var rotateAngle = 0
        if (keepExif)
            rotateAngle = try { ExifReader.rotationOfFile(File(srcPath)) } catch (e: Exception) { 0 }

        val encoder = ImageFormats.forFormat(format)
        if (encoder == null) {
            ImageLog.warn("No support format.")
            return success(null)
        }

        val (finalWidth, finalHeight) = if (rotateAngle == 90 || rotateAngle == 270) {
            // Swap width and height if orientation changed.
            Pair(targetHeight, targetWidth)
        } else {
            Pair(targetWidth, targetHeight)
        }

        val finalRotateAngle = rotate + rotateAngle
        var outputStream: OutputStream? = null
        try {
            // The stream is opened inside the try, so a failure to open outPath also ends in
            // success(null).
            outputStream = FileOutputStream(File(outPath))
            encoder.encode(
                context,
                srcPath,
                outputStream,
                finalWidth,
                finalHeight,
                quality,
                finalRotateAngle,
                keepAlpha,
                maxWidth,
                maxHeight
            )

            success(outPath)
        } catch (e: Exception) {
            if (AppConfig.isDebug)
                e.printStackTrace()
            success(null)
        } finally {
            // The stream is null when the FileOutputStream constructor threw, hence the safe call.
            outputStream?.close()
        }
    }

    /**
     * Returns at once; the result arrives later from the executor's thread.
     */
    fun startCompressToMemory(context: Context) {
        executor().execute {
            compressToMemory(context)
        }
    }

    fun startCompressToFile(context: Context) {
        executor().execute {
            compressToFile(context)
        }
    }
}
