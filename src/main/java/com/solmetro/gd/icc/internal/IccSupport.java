package com.solmetro.gd.icc.internal;

import android.os.Bundle;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.gd.icc.GDServiceError;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gt.buffer.ByteArrayBuffer;
import com.solmetro.gt.icc.UserNumberHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What the ICC client and server connections share: the container's identity for the ICC session, the payload
 * of a received bundle, and attachments read from and written to the secure container.
 */
final class IccSupport {

    /**
     * Open streams of attachments being sent, keyed by path, so each block of a file continues
     * where the previous read stopped. An entry leaves the map when the file is fully read or a
     * read fails.
     */
    private static final Map<String, FileInputStream> reading = new HashMap<String, FileInputStream>();

    /** Gives the container's certificate and the enterprise user's number; false while not authorized. */
    static boolean getServiceInfo(ByteArrayBuffer certificate, UserNumberHolder userNumber) {
        GDRuntime runtime = GDRuntime.getInstance();
        // While not authorized nothing is appended, so the caller's buffer stays as it was.
        if (!runtime.isAuthorized()) {
            return false;
        }
        byte[] cert = runtime.getContainerCertificate();
        certificate.append(cert, cert.length);
        // userNumber may be null when the caller has no use for it.
        if (userNumber != null) {
            userNumber.setValue(runtime.getEnterpriseUserNumber());
        }
        return true;
    }

    /** The payload the sender put in the bundle (see ServiceClientManager.sendTo and ServiceManager.replyTo). */
    static Object payload(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // An error reply carries its code, message and payload under separate keys. A missing or
        // non-numeric code becomes 0.
        if ("GDBundleTypeError".equals(bundle.getSerializable("GDServicesBundleTypeKey"))) {
            Object code = bundle.getSerializable("GDBundleErrorCode");
            return new GDServiceError(code instanceof Number ? ((Number) code).intValue() : 0,
                    (String) bundle.getSerializable("GDServicesErrorMessageKey"), bundle.getSerializable("GDBundlePayLoad"));
        }
        return bundle.getSerializable("GDBundlePayLoad");
    }

    /** Reads the next block of an attachment from the secure container. */
    static synchronized boolean readAttachment(byte[] data, UserNumberHolder length, String file, UserNumberHolder fileSize) {
        try {
            FileInputStream in = reading.get(file);
            if (in == null) {
                in = new FileInputStream(file);
                reading.put(file, in);
            }
            // The total size is reported with every block, not only the first.
            fileSize.setValue((int) new File(file).length());
            // Reads at most the requested length and never past the buffer. End of file (-1) is
            // reported as a length of 0.
            int n = Math.max(0, in.read(data, 0, Math.min(length.getValue(), data.length)));
            // Once nothing is left, the stream is closed and forgotten, so a later send of the
            // same path starts again from the beginning.
            if (in.available() == 0) {
                reading.remove(file).close();
            }
            length.setValue(n);
            return true;
        } catch (IOException e) {
            GDLog.log(12, "ICC attachment " + file + " unreadable: " + e);
            FileInputStream failed = reading.remove(file);
            if (failed != null) {
                try {
                    failed.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /** Appends a received block of an attachment to its file in the secure container. */
    static boolean writeAttachment(byte[] data, int length, String file) {
        try {
            File parent = (File) new File(file).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Append mode: each block adds to what earlier blocks wrote, so a file already at that
            // path is extended, not replaced.
            FileOutputStream out = new FileOutputStream(file, true);
            out.write(data, 0, length);
            out.close();
            return true;
        } catch (IOException e) {
            GDLog.log(12, "ICC attachment " + file + " unwritable: " + e);
            return false;
        }
    }

    private IccSupport() {
    }
}
