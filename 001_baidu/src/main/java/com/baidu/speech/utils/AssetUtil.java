package com.baidu.speech.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file of the app's assets out to a path.
 */
public final class AssetUtil {
    private static final String TAG = "AssetUtil";

    private AssetUtil() {
    }

    /**
     * Returns false when the asset cannot be read or written out; an existing destination is kept
     * unless overwrite is set.
     */
    public static boolean copyFromAssets(Context context, boolean overwrite, String assetName, String destPath) {
        File dest = new File(destPath);
        // An existing destination returns true without opening the asset.
        if (dest.exists() && !overwrite) {
            return true;
        }
        File parent = dest.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; a missing folder shows as the IOException
            // below.
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int count;
            // read answers -1 at the end of the asset, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyFromAssets " + assetName + " failed: " + e.getMessage());
            return false;
        }
    }
}
