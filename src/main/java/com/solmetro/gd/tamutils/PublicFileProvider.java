package com.solmetro.gd.tamutils;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 A PublicFileProvider is a simple version of the standard Android FileProvider class
 that does not rely on any GD specific capabilities  -- i.e., for use from
 a fully un-encrypted file system.

 PublicFileProvider's assume that their sub-roots are mapped to canonical
 'sub-directories' under the application's files directory.

 Usage is similar to the Android FileProvider documentation:

    <provider
        android:name="com.solmetro.gd.tamutils.PublicFileProvider"
        android:authorities="myapp.authority"
        android:exported="false">
    </provider>

    In your application code:

    File imagefile = new File(context.getFilesDir(), "ta_images/image.tlbin");
    Uri uri = PublicFileProvider.getUriForFile(context, "myapp.authority", imagefile);
    // ...then notify client about URI
 */
public class PublicFileProvider extends ContentProvider {

    /**
     * Static so that getUriForFile works without a provider instance. It is filled only in
     * attachInfo, so until the provider is attached in this process every lookup fails.
     */
    private static HashMap<String, File> roots = new HashMap<>();

    public static final String TA_IMAGES_PATH = "ta_images";

    @Override
    public boolean onCreate() {
        Log.i("TAMutils","onCreate");
        return true;
    }

    private static void addRoot(Context context, String subdir){
        File dir =  new File(context.getFilesDir(), subdir);
        try {
            // getCanonicalPath serves only the log line here, but if it throws the root is not
            // registered.
            Log.i("TAMutils","addFilePath: "+subdir+" -> "+dir.getCanonicalPath());
            roots.put(subdir, dir);
        } catch (IOException e) {
            Log.e("TAMutils","addFilePath: subdir "+subdir+": exception: "+e.getMessage());
        }
    }

    /**
     * Since the roots collection is defined as a static variable, 'attach' it to the current context
     * when it is initialized here.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info){
        Log.i("TAMutils","attachInfo");
        // The superclass call runs onCreate, and the root is registered once the provider is
        // attached.
        super.attachInfo(context, info);
        // PublicFileProvider has exactly one potential PublicFileProvider file resource
        addRoot(context, TA_IMAGES_PATH);
    }

    /**
     * This static method lets you construct a URI that will be understood for your authority
     * by PublicFileProvider.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {

        Log.i("TAMutils","getUriForFile: "+authority+": "+file);
        try {
            String path = file.getCanonicalPath();
            Iterator<String> subdirs = roots.keySet().iterator();
            while (subdirs.hasNext()){
                String subdir = subdirs.next();
                String rootPath = roots.get(subdir).getCanonicalPath();
                // The trailing separator stops a sibling directory such as "ta_images2" from
                // matching the root's prefix.
                if (!rootPath.endsWith("/"))
                    rootPath += "/";
                if (path.startsWith(rootPath)) {
                    // Build relative URI from subdir and path
                    path = path.substring(rootPath.length());
                    // "/" is left unencoded so nested files keep their directory structure in the
                    // URI.
                    String newpath = Uri.encode(subdir) + '/' + Uri.encode(path, "/");
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(authority)
                            .encodedPath(newpath);
                    Uri result = builder.build();

                    Log.d("TAMutils", "My URI is: "+result.toString());

                    return result;
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Cannot get canonical path for " + file);
        }
        throw new IllegalArgumentException(
                "File " + file + " is not under any known root");
    }

    /**
     * Map URL to filesystem, with checks for anti-relative-path attacks
     */
    private static File getFileForUri(Uri uri) {
        Log.i("TAMutils","getFileForUri URI="+uri.toString());

        String path = uri.getEncodedPath();
        // Cut off the initial slash which is always present in
        // encoded path.

        path = path.substring(1);
        // An index of 0 means an empty first segment, as in "//x", and is rejected like a missing
        // one.
        int index = path.indexOf('/');
        if (index <= 0)
            throw new IllegalArgumentException(
                    "No root path in URI " + uri);
        String subdir = Uri.decode(path.substring(0, index));

        File root = roots.get(subdir);
        if (root == null)
            throw new IllegalArgumentException(
                    "Unknown root path '" + subdir + "' in URI " + uri);
        // Decoding after splitting means an encoded "%2F" inside the first segment cannot create
        // an extra split.
        path = Uri.decode(path.substring(index + 1));
        if (path.isEmpty())
            throw new IllegalArgumentException(
                    "Empty leaf path in URI " + uri);

        File file = new File(root, path);
        try {
            String rootPath = root.getCanonicalPath();
            // a trailing separator keeps sibling directories sharing the root's prefix out
            if (!rootPath.endsWith("/"))
                rootPath += "/";
            // Canonical form resolves ".." and symlinks, so "ta_images/../manifest.json" lands
            // outside the root and is refused.
            String filePath = file.getCanonicalPath();
            if (filePath.startsWith(rootPath))
                return file;
            else
                throw new SecurityException(
                        "Attempt to resolve path outside directory root in URI " + uri);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Failed to resolve canonical path for " + file);
        }
    }

    /**
     * PublicFileProvider doesn't support query()
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("TAMutils","query");
        throw new UnsupportedOperationException("PublicFileProvider doesn't support query()");
    }

    @Override
    public String getType(Uri uri) {
        Log.i("TAMutils","getType");
        // Every served file, manifest.json included, is reported as a raw binary.
        return "application/octet-stream";
    }

    /**
     * PublicFileProvider doesn't support insert()
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i("TAMutils","insert");
        throw new UnsupportedOperationException("PublicFileProvider doesn't support insert()");
    }

    /**
     * PublicFileProvider doesn't support update()
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("TAMutils","update");
        throw new UnsupportedOperationException("PublicFileProvider doesn't support update()");
    }

    /**
     * PublicFileProvider doesn't support delete()
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i("TAMutils","delete");
        throw new UnsupportedOperationException("PublicFileProvider doesn't support delete()");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.i("TAMutils","openFile: "+uri);

        // The URI is validated before the mode, so a bad path is reported even for a write
        // request.
        File file = getFileForUri(uri);
        // Only exactly "r" is accepted; "rw", "w" and "rt" are all refused.
        if (!"r".equals(mode))
            throw new SecurityException(
                    "Only 'read' mode allowed for PublicFileProvider (caller said '"+mode+"')");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
