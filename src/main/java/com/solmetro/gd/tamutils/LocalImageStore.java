package com.solmetro.gd.tamutils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * LocalImageStore tracks an application local storage of TA images and manages automatic fetching
 * of updated images from a (PublicFileProvider based) content provider.
 *<p>
 *  - Local images are written to the ".tastore" directory under the application's files directory,
 *    which contains a local manifest.json and an associated list of TA image binary files.
 */
public class LocalImageStore {

    /**
     * URI of PublicFileProvider for trustlet updates
     */
    public static final String BASE_URI = "content://com.solmetro.gd.trustlet.provider/"+PublicFileProvider.TA_IMAGES_PATH+"/";

    /**
     * TAM local trustlet repository directory name.
     */
    public static final String LOCAL_STORE_PATH = ".tastore";

    /** Constructor */

    public LocalImageStore(Context context){
        this.context = context;
        remoteManifest = null;

        imageDir = new File(this.context.getFilesDir(), LOCAL_STORE_PATH);
        if(!imageDir.isDirectory()){
            Log.i("TAMutils", "- creating "+imageDir);
            // The result of mkdirs is not checked. A failure shows up as the IOException from the
            // manifest save below.
            imageDir.mkdirs();
        }

        manifestFile = new File(imageDir, ManifestJSON.RESOURCE_FILENAME);
        try {
            if (manifestFile.isFile()) {
                localManifest = new ManifestJSON(manifestFile);
            } else {
                // A missing manifest is written out empty at once, so later puts always have a
                // file to rewrite.
                localManifest = new ManifestJSON().save(manifestFile);
            }
        } catch (IOException e) {
            // I/O problems -> fatal
            // Note: activation errors come through the remoteManifest, not here!
            throw new RuntimeException("FATAL: unable to load/save manifest.json");
        } catch (JSONException e) {
            // Bogus JSON in manifest file -> fatal
            e.printStackTrace();
            throw new RuntimeException("FATAL: manifest.json is corrupt");
        }
    }

    /**
     * Fetches the remote manifest from the provider and returns true if successful.
     */
    public boolean checkAvailableUpdates() {
        Uri uriUpdates = Uri.parse(BASE_URI + ManifestJSON.RESOURCE_FILENAME);
        try {
            // On failure remoteManifest keeps its previous value. A provider reply that is an
            // activation error still counts as success here, with an empty image list.
            remoteManifest = new ManifestJSON(context, uriUpdates);
            Log.d("TAMutils", "LocalImageStore: fetched updates");
            return true;
        } catch (IOException e) {
            Log.e("TAMutils", "LocalImageStore: update got IOException: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            Log.e("TAMutils", "LocalImageStore: unexpected JSONException: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Converts from TAImageRecord to real binary file
     * @return File corresponding to TAImageRecord
     */
    private File getRecordFile(TAImageRecord tr){
        // Local binaries are named by UUID rather than by the provider's key, so an upgrade
        // overwrites the same file.
        return new File(imageDir, tr.getHexUUID() + ".tlbin");
    }

    /**
     * Finds an appropriate TAImageRecord for the requested trustlet.
     *
     * It attempts to use locally cached files, and also attemps to load remoteManifest information
     * and upgrade to a newer version if available.
     *
     * @return TAImageRecord, regardless of whether any loading or upgrade succeeded
     */

    public TAImageRecord resolveVersionToRecord(String name,
                                                int preferredMajor,
                                                int minor, int vsn){

        TAImageRecord existing = null;

        Log.i("TAMutils", String.format("resolveVersionToRecord('%s' %d.%d vsn-%d)",
                name, preferredMajor, minor, vsn));

        /* Find the locally cached TAImageRecord that matches preferred request (preferredMajor) */

        for (TAImageRecord tar: localManifest.listImages()) {
            // Among compatible cached records the preferred one wins, whatever the map's iteration
            // order.
            if (tar.isCompatible(name, preferredMajor, minor, vsn)) {
                // use if we don't have any/better
                if (existing == null || tar.isPreferredTo(existing))
                    existing = tar;
            }
        }
        if (existing == null){
            Log.d("TAMutils", "- no existing version available");
        } else if (!getRecordFile(existing).isFile()) {
            Log.e("TAMutils", "- existing version MISSING, trying to reload.");
            existing = null;
        }

        /* Find and download an upgrade, if possible. */

        TAImageRecord selected = null;

        // The remote manifest is fetched lazily and kept once fetched. After a failed fetch it is
        // tried again on the next call.
        if (remoteManifest == null) {
            checkAvailableUpdates();  // remoteManifest will be null if not available
        }
        if (remoteManifest != null) {

            for (TAImageRecord tar: remoteManifest.listImages()) {
                // With no usable local copy any compatible remote record qualifies; otherwise only
                // upgrades of the cached one do.
                if (tar.isCompatible(name, preferredMajor, minor, vsn) &&
                        (existing == null || tar.isUpgradeFrom(existing))) {
                    if (selected == null || tar.isPreferredTo(selected)) {
                        selected = tar;
                        Log.d("TAMutils", " - picked upgrade: " + tar.toString());
                    }
                }
            }
            // If the download fails, the cached version is used even though a newer one was
            // listed.
            if (selected == null || !fetchImage(selected)) {
                // if upgrade isn't available, downgrade to whatever we have
                selected = existing;
            }
        } else {
            // only (possibly non-existent) existing version is available
            selected = existing;
        }

        if (selected == null) {
            String errorMessage = "Nothing suitable available";
            // A missing provider takes precedence over an activation error, which takes precedence
            // over "nothing suitable".
            if (remoteManifest == null) {
                errorMessage = "No provider found";
            } else {
                if (remoteManifest.getActivationError() != null) {
                    errorMessage = "Activation Error: " + remoteManifest.getActivationError().toString();
                }
            }
            Log.e("TAMutils",
                    String.format("=> TA image %s v%d not available (%s)",
                            name, preferredMajor, errorMessage));
        }

        return selected;
    }

    /**
     * Wrapper for resolveVersionToRecord that returns a File instead.
     */
    public File resolveVersion(String name,
                               int preferredMajor,
                               int minor, int vsn) {

        File result = null;

        TAImageRecord tar = resolveVersionToRecord(name, preferredMajor, minor, vsn);
        // Null when neither the cache nor the provider had a compatible image.
        if (tar!=null) {
            result = getRecordFile(tar);
            Log.i("TAMutils", "resolved => "+result);
        }

        return result;

    }

    /**
     * If a manifest has been fetched, this method checks the returned manifest for Activation Error
     * @return Activation error, if a manifest has been fetched, otherwise null
     */
    public ActivationError getActivationError() {
        // A null result means either nothing fetched yet or a fetched manifest without an error.
        if (remoteManifest == null) {
            // remote manifest hasn't been loaded yet, so no error is known
            return null;
        } else {
            return remoteManifest.getActivationError();
        }
    }

    /**
     * Helper method to obtain the local image directory.
     */
    public File getImageDir(){
        return imageDir;
    }

    /* Internal instance variables */

    private Context context;
    private File imageDir;
    private File manifestFile;
    private ManifestJSON localManifest;
    private ManifestJSON remoteManifest;

    /** Internal helper functions **/

    /**
     * Private helper for resolveVersion() which fetches and caches the specified image.
     */
    private boolean fetchImage(TAImageRecord tr) {
        boolean success = true;
        Uri bin;
        try {

            // The provider's manifest key is the file name appended to BASE_URI.
            bin = Uri.parse(BASE_URI + remoteManifest.get(tr));
            Log.d("TAMutils", "Fetching image from: " + bin);

            // Downloading to a ".new" sibling first means a partial transfer never replaces the
            // cached binary.
            File tmp = new File(imageDir, tr.getHexUUID() + ".tlbin" + ".new");
            long didRead = IWishJavaHadA.copyStreamAndClose(
                    context.getContentResolver().openInputStream(bin),
                    new FileOutputStream(tmp));
            Log.d("TAMutils", String.format("- got %d bytes", didRead));

            File dst = getRecordFile(tr);
            // If the rename fails, an existing target is deleted and the rename retried. A second
            // failure throws a RuntimeException, which the IOException handlers below do not
            // catch.
            if (!tmp.renameTo(dst)) {
                if (dst.exists()) {
                    dst.delete();
                }
                if (!tmp.renameTo(dst)) {
                    throw new RuntimeException("Cannot rename " + tmp + " to " + dst);
                }
            }
            // The local manifest is updated only after the binary is in place, keyed by its
            // absolute path.
            Log.d("TAMutils", "- created " + dst);
            /* File has been successfully written to disk: */
            localManifest.put(dst.getAbsolutePath(),tr)
                    .save(manifestFile);

        } catch (FileNotFoundException e) {
            Log.e("TAMutils", "ERROR: URI not found: " + e.getMessage());
            // FileNotFoundException is caught before IOException because it is a subclass.
            success = false;
        } catch (IOException e) {
            Log.e("TAMutils", "ERROR: I/O exception: " + e.getMessage());
            success = false;
        }
        return success;
    }

}
