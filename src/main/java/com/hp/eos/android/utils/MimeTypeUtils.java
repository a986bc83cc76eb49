/*
 * Maps a file name or URL to a MIME type by its extension. A fixed table, filled once in the
 * static initializer, is checked first, and Android's MimeTypeMap serves as the fallback.
 */
package com.hp.eos.android.utils;

import android.annotation.SuppressLint;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public final class MimeTypeUtils {

    /**
     * Keyed by extension without the dot, all in lowercase to match the lowercased lookups; it is
     * written only during class initialization and only read afterwards.
     */
    private static final Map<String, String> mimeTypes = new HashMap<String, String>();

    static {
        registerMimeType("text/html", "htm", "html");
        registerMimeType("text/xml", "xml");
        registerMimeType("text/plain", "txt");

        registerMimeType("image/gif", "gif");
        registerMimeType("image/jpeg", "jpeg", "jpg");
        registerMimeType("image/png", "png");
        registerMimeType("image/tiff", "tif", "tiff");
        registerMimeType("image/x-ms-bmp", "bmp");
        registerMimeType("image/svg+xml", "svg", "svgz");

        registerMimeType("application/atom+xml", "atom");
        registerMimeType("application/rss+xml", "rss");
        registerMimeType("application/msword", "doc");
        registerMimeType("application/pdf", "pdf");
        registerMimeType("application/rtf", "rtf");
        registerMimeType("application/vnd.ms-excel", "xls");
        registerMimeType("application/vnd.ms-powerpoint", "ppt");
        registerMimeType("application/x-shockwave-flash", "swf");

        registerMimeType("audio/midi", "mid", "midi", "kar");
        registerMimeType("audio/mpeg", "mp3");
        registerMimeType("audio/ogg", "ogg");
        registerMimeType("audio/x-m4a", "m4a");
        registerMimeType("audio/x-realaudio", "ra");

        registerMimeType("video/3gpp", "3gpp", "3gp");
        registerMimeType("video/mp4", "mp4");
        registerMimeType("video/mpeg", "mpeg", "mpg");
        registerMimeType("video/quicktime", "mov");
        registerMimeType("video/webm", "webm");
        registerMimeType("video/x-flv", "flv");
        registerMimeType("video/x-m4v", "m4v");
        registerMimeType("video/x-mng", "mng");
        registerMimeType("video/x-ms-asf", "asx", "asf");
        registerMimeType("video/x-ms-wmv", "wmv");
        registerMimeType("video/x-msvideo", "avi");
    }

    /**
     * Several extensions can share one type, for example jpeg and jpg both map to image/jpeg.
     */
    private static void registerMimeType(String mimeType, String ...extensions) {
        for (String extension : extensions) {
            MimeTypeUtils.mimeTypes.put(extension, mimeType);
        }
    }

    /**
     * toLowerCase is called without a locale, which is what the DefaultLocale lint warning is
     * suppressed for.
     */
    @SuppressLint("DefaultLocale")
    public static String getMimeType(String url) {
        // FilenameUtils takes the text after the last dot of the final name segment, so photo.JPG
        // gives the key jpg and the result image/jpeg; a name with no dot gives an empty
        // extension.
        String ext = FilenameUtils.getExtension(url);
        String mimeType = MimeTypeUtils.mimeTypes.get(ext.toLowerCase());

        // Returns null when neither the table nor MimeTypeMap knows the extension.
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }

        return mimeType;
    }
}
