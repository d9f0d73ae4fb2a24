package com.garsanix.user.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream

/**
 * Scales a photo down so its longer side is at most 1024 pixels and writes it as a JPEG into the
 * cache. compressImage works on the calling thread; run as a task it does the same in the
 * background, and cancel(true) stops that task.
 */
@Suppress("DEPRECATION")
class ImageCompression(private val activity: Activity?) : AsyncTask<String, Void, String>() {

    private val maxSide = 1024

    override fun doInBackground(vararg params: String?): String = compressImage(params[0])

    /** Returns the path of the compressed copy, or "" when the file is not an image. */
    fun compressImage(imagePath: String?): String {
        val bounds = BitmapFactory.Options()
        // Reads only the size without allocating pixels, so a huge photo doesn't run out of
        // memory.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, bounds)
        // A file that isn't an image reports a size of 0 or -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return ""

        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        // Power-of-two sampling that keeps the decoded side at 1024 or more. For 4000 px, 4000/2 =
        // 2000 sets 2 and 4000/4 = 1000 stops, so it decodes at 2000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeFile(imagePath, options) ?: return ""
        // Only a side above 1024 shrinks, so smaller photos keep their size. For example, 2000 x
        // 1500 becomes 1024 x 768.
        val scale = maxSide.toFloat() / Math.max(bitmap.width, bitmap.height)
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true
            )
        }

        // Each call writes a new file, and the activity must be non-null.
        val file = File.createTempFile("compressed", ".jpg", activity!!.cacheDir)
        // JPEG at quality 80, and use closes the stream.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return file.absolutePath
    }
}
