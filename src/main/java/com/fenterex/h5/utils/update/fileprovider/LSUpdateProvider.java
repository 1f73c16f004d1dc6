/*
 * Gives the update download folder and, through FileProvider, content URIs for files in it.
 */
package com.fenterex.h5.utils.update.fileprovider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares the downloaded update with the installer. Its authority is the package name plus
 * {@link #AUTHORITY_SUFFIX}; res/xml/ls_update_paths.xml maps the download folder.
 */
public class LSUpdateProvider extends FileProvider {
    public static final String AUTHORITY_SUFFIX = ".lsupdate.fileprovider";

    public static File getDownloadDir(Context context) {
        return new File(context.getExternalFilesDir(null), "update");
    }

    public static Uri getUriForFile(Context context, File file) {
        // For package com.fenterex.h5 the authority is com.fenterex.h5.lsupdate.fileprovider, and
        // it must match the provider's manifest entry.
        return getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
    }
}
