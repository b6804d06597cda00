package com.solmetro.gd.tamutils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either TA image records, keyed by provider file name or local path, or an activation
 * error. The saved form never contains both.
 */
public class ManifestJSON {

    public static final String RESOURCE_FILENAME = "manifest.json";

    /**
     * Use this constructor to create an empty manifest prior to calling put
     * or setActivationError.
     */
    public ManifestJSON(){
        try {
            Log.i("TAMutils", "ManifestJSON: creating empty manifest");
            // A null stream only resets to an empty image map with no error, so neither exception
            // can arise here.
            load(null);
        } catch (JSONException | IOException e) {
            // shouldn't happen
        }
    }

    /**
     * Loads a manifest.json file from an operating system URI (typically
     * provided by a content provider, such as the PublicFileProvider class).
     *
     * @throws JSONException if an error occurs parsing the manifest file.
     * @throws IOException if an error occurs accessing the provider, or
     * reading data from the provider.
     */
    public ManifestJSON(Context androidContext, Uri manifestUri) throws JSONException, IOException {
        load(androidContext.getContentResolver().openInputStream(manifestUri));
    }

    /**
     * Loads a manifest.json file from the local filesystem.
     *
     * @throws JSONException if an error occurs parsing the manifest file.
     * @throws IOException if an error occurs accessing the provider, or
     * reading data from the provider, or if the file does not exist.
     */
    public ManifestJSON(File manifestFile) throws JSONException, IOException {
        load(new FileInputStream(manifestFile));
    }

    /**
     * The images hashmap maps keys (image file names or paths) to TAImageRecords
     */
    private HashMap<String,TAImageRecord> images;

    private ActivationError activationError;

    private void load(InputStream inputStream) throws JSONException, IOException {
        images = new HashMap<>();
        // Resetting first means a load never mixes earlier entries with new ones.
        activationError = null;

        if (inputStream != null) {
            String manifest = IWishJavaHadA.readInputStream(inputStream);
            JSONObject rootObject = new JSONObject(manifest);

            // An error response carries no "images". Otherwise a missing "images" object throws
            // JSONException.
            if (ActivationError.isError(rootObject)){
                activationError = new ActivationError(rootObject);
            } else {
                JSONObject imagesObject = rootObject.getJSONObject("images");
                Iterator<String> it = imagesObject.keys();
                while (it.hasNext()) {
                    String uuid = it.next();
                    JSONObject ro = imagesObject.getJSONObject(uuid);
                    TAImageRecord tr = new TAImageRecord(ro);
                    images.put(uuid, tr);
                }
            }
        }
    }


    /**
     * Enumerates all known TAImageRecords
     *
     * @return List of known TA images
     */
    public Iterable<TAImageRecord> listImages() {
        // This is a live view of the map. Calling put while iterating it throws
        // ConcurrentModificationException.
        return images.values();
    }

    /**
     * Obtains the key corresponding to a specific TAImageRecord.
     *
     * @param needle TAImageRecord to search for
     * @return key, or null if not found
     */
    public String get(TAImageRecord needle) {
        // A linear scan relying on TAImageRecord.equals. If two keys hold equal records, whichever
        // comes first in hash order is returned.
        for (Map.Entry<String,TAImageRecord> entry: images.entrySet()) {
            if (entry.getValue().equals(needle)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns activation error, if any.
     */
    public ActivationError getActivationError(){
        return activationError;
    }

    /**
     * Add or update an existing record
     */
    public ManifestJSON put(String hexUuid, TAImageRecord entry) {
        // An existing key has its record replaced.
        images.put(hexUuid, entry);
        return this;
    }

    /**
     * Adds this activation error to the manifest (implicitly deletes all other entries)
     *
     * @param activationError ActivationError to add
     */
    public ManifestJSON setActivationError(ActivationError activationError){
        images.clear();
        this.activationError = activationError;
        return this;
    }

    public JSONObject asJSON(){
        try {
            JSONObject ret;
            // A set activation error takes precedence: images added after setActivationError are
            // not written.
            if (activationError != null){
                ret = activationError.asJSON();
            }
            else
            {
                JSONObject jImages = new JSONObject();
                for (String s : images.keySet()) {
                    jImages.put(s, images.get(s).asJSON());
                }
                ret = new JSONObject();
                ret.put("images", jImages);
            }

            return ret;

        } catch (JSONException e){
            throw new RuntimeException("ManifestJSON.save() - unexpected: "+e.getMessage());
        }
    }

    /**
     * Saves image manifest to a manifest.json file on disk.
     * Can be used with or without prior load operation.
     *
     * @param destFile File to save to
     * @throws FileNotFoundException
     * @throws IOException
     */
    public ManifestJSON save(File destFile) throws FileNotFoundException, IOException {

        JSONObject ret = this.asJSON();
        // The file is truncated and rewritten in place.
        OutputStream os = new FileOutputStream(destFile);
        try {
            // Encodes with the platform default charset, matching IWishJavaHadA.readInputStream.
            os.write(ret.toString().getBytes());
        } finally {
            os.close();
        }

        return this;
    }

};
