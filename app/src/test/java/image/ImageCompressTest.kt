/*
 * Calls compressToMemory and compressToFile through Host's channel and checks the size of the
 * resulting image. An unreadable source or an unknown format code ends as a null answer.
 */
package image

import android.graphics.BitmapFactory
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** example/photo.jpg is 64x32 with EXIF orientation 6, rotate by 90 degrees. */
@RunWith(RobolectricTestRunner::class)
class ImageCompressTest {
    private val host = Host()

    @Test
    fun compressToMemoryAppliesExifRotation() {
        // 64x32 scaled by min(1, 1000/64, 1000/32) = 1 stays 64x32, and the EXIF rotation of 90
        // swaps it to 32x64. substringAfter keeps only the "image WxH" part of Host's answer.
        assertEquals("image 32x64",
            host.call("compressToMemory", listOf("example/photo.jpg", 1000, 1000, 90, 0, true, 0, false, 0, 0))
                .substringAfter(", "))
    }

    @Test
    fun compressToFileWritesDecodableImageAtOutPath() {
        val out = File.createTempFile("out", ".webp").path
        // Format code 2 is WEBP in ImageFormats. The answer is the output path itself.
        assertEquals("result: $out",
            host.call("compressToFile", listOf("example/photo.jpg", 16, 16, 80, out, 0, false, 2, false, 0, 0)))
        val size = BitmapFactory.decodeFile(out).let { it.width to it.height }
        // 64x32 scaled by min(1, 16/64, 16/32) = 0.25 gives 16x8 with no rotation applied.
        assertEquals(16 to 8, size)
    }

    @Test
    fun unreadableSourceWithExifGivesNull() {
        // A missing file gives null from either call instead of an error.
        assertEquals("result: null",
            host.call("compressToMemory", listOf("target/missing.jpg", 10, 10, 90, 0, true, 0, false, 0, 0)))
        val out = File.createTempFile("out", ".jpg").path
        assertEquals("result: null",
            host.call("compressToFile", listOf("target/missing.jpg", 10, 10, 90, out, 0, true, 0, false, 0, 0)))
    }

    @Test
    fun unknownFormatGivesNull() {
        // Code 7 has no encoder in ImageFormats.forFormat.
        assertEquals("result: null",
            host.call("compressToMemory", listOf("example/photo.jpg", 10, 10, 90, 0, false, 7, false, 0, 0)))
    }
}
