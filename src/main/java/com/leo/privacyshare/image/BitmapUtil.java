/*
 * Shrinks an image that is read through DecryptingInputStream and writes it as a JPEG to destPath.
 * It returns whichever path holds the usable image: the source path when the file is small or any
 * step fails, otherwise destPath. compressImage picks a decode sample size from a bounds-only
 * pass, decodes, scales down if needed, then hands the bitmap to saveBitmap.
 */
package com.leo.privacyshare.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.leo.privacyshare.crypto.DecryptingInputStream;
import com.leo.privacyshare.utils.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {

    /**
     * Returns compress's result. It returns false if the file cannot be opened or if close throws.
     * The finally block closes the stream even when compress throws.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String compressImage(String sourcePath, String destPath) {
        File file = new File(sourcePath);
        AppLog.error("BitmapUtil" , "Length = " + file.length());
        // Files under 150 KiB (153600 bytes) skip decoding entirely; a missing file has length 0
        // and takes this path too.
        if (file.length() < 150 * 1024) {
            return sourcePath;
        } else {
            try {
                Bitmap bitmap;
                int be = 1;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions into options without allocating pixels.
                options.inJustDecodeBounds = true;
                DecryptingInputStream input = new DecryptingInputStream(sourcePath);
                BitmapFactory.decodeStream(input, null, options);
                input.close();
                // Example: width 2160 gives 2.0, so be is 2; width 3000 gives 2.78, which rounds
                // to 3 and becomes 4; width 8000 gives 7.4, which rounds to 7 and becomes 8.
                // Widths from 1081 to 1619 round to 1.
                if (options.outWidth > 1080) {
                    float be1 = options.outWidth / 1080.0f;
                    be = Math.round(be1);
                    if (be >= 3) {
                        // be is an int here, so rounded values 3 to 6 become 4 and values of 7 or
                        // more become 8.
                        if (be < 6.5) {
                            be = 4;
                        } else {
                            be = 8;
                        }
                    }
                }
                options.inSampleSize = be;
                options.inJustDecodeBounds = false;
                if (options.inSampleSize == 1) {
                    input = new DecryptingInputStream(sourcePath);
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // This branch makes the width exactly 1080 and keeps the aspect ratio. For
                    // example, 1500x1000 scales by 0.72 to 1080x720, and the filter flag smooths
                    // the result.
                    if (bitmap.getWidth() >= 1080) {
                        input = new DecryptingInputStream(sourcePath);
                        Bitmap bm = BitmapFactory.decodeStream(input);
                        input.close();
                        float scale = 1080.0f / bm.getWidth();
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                        if (!bm.isRecycled()) {
                            bm.recycle();
                        }
                    }
                } else {
                    // Example: width 3000 with a sample size of 4 decodes to about 750 pixels
                    // wide.
                    input = new DecryptingInputStream(sourcePath);
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                    input.close();
                }
                // Writes at quality 80; a failed write falls back to returning the untouched
                // source.
                if (!saveBitmap(bitmap, destPath, 80)) {
                    return sourcePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return sourcePath;
            }
            AppLog.error("BitmapUtil" , "Length2 = " + new File(destPath).length());
            return destPath;
        }
    }
}
