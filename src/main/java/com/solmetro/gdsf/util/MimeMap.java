package com.solmetro.gdsf.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeMap
{
    private static MimeTypeMap DEFAULT = MimeTypeMap.getSingleton();
    private static Map<String, String> CUSTOM = new HashMap<String, String>();
    static
    {
        CUSTOM.put("vnt", "text/x-vnote");
        CUSTOM.put("snb", "application/snb");
    }

    public static String getMimeTypeFromExtension(String extension)
    {
        String ret = DEFAULT.getMimeTypeFromExtension(extension);

        if (ret == null) ret = CUSTOM.get(extension);

        return ret;
    }

    public static String getMimeTypeFromPath(String path)
    {
        String extension = path;

        int i = extension.lastIndexOf('.');
        if (i != -1 && i != extension.length()-1) extension = extension.substring(i+1);

        return getMimeTypeFromExtension(extension);
    }
}
