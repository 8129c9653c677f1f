package fr.solrivo.smartguide.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Object that contains methods related to the file editing
 */
object Image {
    /**
     * Callback
     * Definition of the callback for bitmap storage
     */
    interface Callback {
        // when bitmap is saved
        fun onBitmapSaved()
    }

    /**
     * saveBitmapToDisk
     * Saves a bitmap in the public storage in a separate thread
     * @param bitmap the bitmap to save
     * @param callback is the callback to call when the picture is saved
     */
    @JvmStatic
    fun saveBitmapToDisk(bitmap: Bitmap, callback: Callback) {
        // The IOException of a file that can't be written is caught inside run, on the worker
        // thread: the picture is then not saved and the callback not called.
        object : Thread() {
            override fun run() {
                try {
                    // Saved under the public Pictures/Selfies folder; mkdirs does nothing if it
                    // exists.
                    val path = Environment.getExternalStorageDirectory().absolutePath + "/Pictures/Selfies"
                    val dir = File(path)
                    dir.mkdirs()
                    // A millisecond timestamp names each file, e.g. "selfie_1700000000000.jpg".
                    val fileName = "selfie_%d.jpg".format(System.currentTimeMillis())
                    val outFile = File(dir, fileName)
                    val outputStream = FileOutputStream(outFile)
                    // JPEG at quality 100, the highest setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    // The one-second wait runs on the worker thread, so the callback also runs off
                    // the main thread.
                    sleep(1000L)
                    callback.onBitmapSaved()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * scaleCropToFit
     * Scales a bitmap and crop the extra borders to fit the target size
     * @param original the bitmap to modify
     * @param targetWidth the width of the resulting bitmap
     * @param targetHeight the height of the resulting bitmap
     * @return the bitmap, modified to fit adequately
     */
    @JvmStatic
    fun scaleCropToFit(original: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {

        // A scale ratio maintains aspect ratio
        val originalWidth = original.width
        val originalHeight = original.height
        // Example: 400x200 to 100x100 gives 0.25 and 0.5.
        var scaleWidth = targetWidth.toFloat() / originalWidth
        var scaleHeight = targetHeight.toFloat() / originalHeight
        var scaledWidth = targetWidth.toFloat()
        var scaledHeight = targetHeight.toFloat()

        // Counts the borders to delete
        var xBorderDelete = 0
        var yBorderDelete = 0

        // Calculating the width or height depending on the orientation
        if (scaleWidth > scaleHeight) {
            // Scaling by the larger factor fills both sides and overflows one.
            scaledHeight = originalHeight * scaleWidth
            yBorderDelete = (scaledHeight - targetHeight).toInt() / 2
        } else {
            scaledWidth = originalWidth * scaleHeight
            // With 0.5 the width becomes 200, so 50 pixels are cut from each side to leave 100.
            xBorderDelete = (scaledWidth - targetWidth).toInt() / 2
        }

        // Scales the original bitmap
        // Rounded, not truncated: a product such as 12.999999 for 13 must not lose a pixel
        val scaledOriginal = Bitmap.createScaledBitmap(original, scaledWidth.roundToInt(), scaledHeight.roundToInt(), true)

        // Cropping the bitmap to the target size
        return Bitmap.createBitmap(scaledOriginal, xBorderDelete, yBorderDelete, targetWidth, targetHeight)
    }
}
