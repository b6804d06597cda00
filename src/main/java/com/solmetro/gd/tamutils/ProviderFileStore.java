package com.solmetro.gd.tamutils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.json.JSONException;

/**
 * Wraps the mutating operations of a ManifestJSON together with
 * image storage for a PublicFileProvider.
 */
public class ProviderFileStore {

    public ProviderFileStore(Context context) {
        Log.i("TAMutils","create ProviderFileStore");

        // This is the directory PublicFileProvider registers as its only root, so binaries and
        // manifest.json stored here are served under that path.
        imagesDir = new File(context.getFilesDir(), PublicFileProvider.TA_IMAGES_PATH);
        if(!imagesDir.isDirectory()){
            Log.i("TAMutils", "- creating "+imagesDir);
            imagesDir.mkdirs();
        }

        manifestFile = new File(imagesDir, ManifestJSON.RESOURCE_FILENAME);
        try {
            if (manifestFile.isFile()) {
                manifest = new ManifestJSON(manifestFile);
            } else {
                // A missing manifest is saved empty immediately, so later puts always rewrite an
                // existing file.
                manifest = new ManifestJSON().save(manifestFile);
            }
        } catch (IOException e) {
            // I/O problems -> fatal
            throw new RuntimeException("FATAL: unable to load/save manifest.json");
        } catch (JSONException e) {
            // Bogus JSON in manifest file -> fatal
            e.printStackTrace();
            throw new RuntimeException("FATAL: manifest.json is corrupt");
        }

    }

    public ManifestJSON getManifest(){
        return manifest;
    }

    private ManifestJSON manifest;
    private File imagesDir;
    private File manifestFile;

    private String storeBinary(byte[] binary) throws IOException {

        // Gets a random hex ID.
        // Hex IDs have two important properties:
        //   (a) They are safe (need no quoting for Unix or Windows filenames
        //   (b) They are relatively easy to type (in case you need to find the ID manually)

        byte[] ID = new byte[16];
        File f;
        String hexID;
        Random rnd = new Random();
        // Retries until the name is unused. With 128 random bits a repeat is rare.
        do {
            // Generate random hex ID
            rnd.nextBytes(ID);
            hexID = IWishJavaHadA.bytesToHex(ID) + ".tlbin";

            // Check that hex ID filename does not already exist
            f = new File(imagesDir, hexID);
        } while (f.exists());

        OutputStream os = new FileOutputStream(f);
        os.write(binary);
        os.close();
        return hexID;
    }

    /**
     * Stores a new TA binary to the provider and adds an entry to the manifest.json file.
     * @param tr TAImageRecord describing TA image
     * @param image Raw bytes
     * @throws IOException if the operation fails
     */
    public void addTABinary(TAImageRecord tr, byte[] image) throws IOException{

        Log.i("TAMutils","addTABinary: "+tr.toString()+", "+ image.length+" bytes");
        // The binary is written before the manifest entry, so the manifest never names a file that
        // was not stored. The key is the generated file name, which clients append to the provider
        // URI.
        String index = storeBinary(image);
        manifest.put(index,tr)
                .save(manifestFile);

    }

    /**
     * Replaces the manifest with an empty one.
     * @return true if successful, false if failure.
     */
    public boolean clearAll(){
        Log.i("TAMutils","ProviderFileStore.clearAll()");
        boolean ret = true;
        try {
            // If the save throws, the assignment is skipped and the old manifest stays in memory.
            // Stored binaries are not deleted.
            manifest = new ManifestJSON().save(manifestFile);
        } catch (IOException e) {
            ret = false;
            Log.e("TAMutils","Got IOException:" + e.getMessage());
        }
        return ret;
    }

    public boolean setErrorCode(int code){
        Log.i("TAMutils","ProviderFileStore.setErrorCode("+code+")");
        boolean ret = true;
        try {
            // Clears all image entries from the manifest, though the binaries stay on disk. The
            // in-memory manifest is changed even if the save then fails.
            manifest.setActivationError(new ActivationError(code))
                    .save(manifestFile);
        } catch (IOException e) {
            ret = false;
            Log.e("TAMutils","Got IOException:" + e.getMessage());
        }
        return ret;
    }

}
