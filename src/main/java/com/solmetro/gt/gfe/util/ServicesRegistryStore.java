/*
 * Stores one serialized ServicesRegistryEntry in the app's files directory and reads it back,
 * either for this app or from another installed package. Writes keep a backup: the current file is
 * renamed to a .bak copy first. The backup is deleted only after the new file has been flushed,
 * synced and closed, so a remaining backup marks a write that did not finish. load repairs that
 * case by restoring the backup, while loadFromPackage only reads another package's files and waits
 * for the backup to go away. save and load hold the class lock, so they run one at a time.
 */
package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public final class ServicesRegistryStore {

    /**
     * If serialization fails, the stream is closed and the error rethrown, and the backup is kept.
     * So if a previous file existed, the next load restores it.
     */
    static void save(Context context, ServicesRegistryEntry servicesRegistryEntry) throws IOException {
        synchronized (ServicesRegistryStore.class) {
            ensureDirectory(context);
            FileOutputStream fos = openForWriting(context);
            try {
                RegistryObjectOutputStream serializer = new RegistryObjectOutputStream(fos);
                serializer.writeObject(servicesRegistryEntry);
                // Flushing pushes all serialized bytes into fos, so the sync in finishWrite covers
                // every one of them.
                serializer.flush();
                finishWrite(context, fos);
            } catch (IOException e) {
                fos.close();
                throw e;
            }
        }
    }

    /**
     * Returns null when neither the registry file nor its backup exists. Any IOException,
     * including openForReading failing to delete a stale base file, is rethrown wrapped as a read
     * failure. ClassNotFoundException becomes a deserialization failure, and errors while closing
     * are ignored.
     */
    static ServicesRegistryEntry load(Context context) throws IOException {
        synchronized (ServicesRegistryStore.class) {
            try {
                FileInputStream stream = openForReading(context);
                if (stream == null) {
                    return null;
                }
                WhitelistObjectInputStream deserializer = new WhitelistObjectInputStream(stream);
                ServicesRegistryEntry servicesRegistryEntry;
                try {
                    servicesRegistryEntry = (ServicesRegistryEntry) deserializer.readObject();
                } finally {
                    try {
                        deserializer.close();
                    } catch (IOException e1) {
                    }
                    try {
                        stream.close();
                    } catch (IOException e1) {
                    }
                }
                return servicesRegistryEntry;
            } catch (IOException e) {
                IOException failure = new IOException("Read failure for Services Registry file.");
                failure.initCause(e);
                throw failure;
            } catch (ClassNotFoundException e) {
                IOException failure = new IOException("Deserialization failure for Services Registry file.");
                failure.initCause(e);
                throw failure;
            }

        }
    }

    /**
     * Reads another package's registry through a package context, without taking the lock and
     * without repairing anything. Returns null when packageName is null, the package cannot be
     * opened, or neither file exists. A backup with no base file matches the point in
     * openForWriting after the rename and before the new file exists. In that case it polls every
     * 500 ms, for at most five tries, for the base file to reappear.
     */
    static ServicesRegistryEntry loadFromPackage(Context context, String packageName) throws IOException {
        ServicesRegistryEntry servicesRegistryEntry = null;
        if (packageName != null) {
            Context packageContext;
            try {
                packageContext = context.createPackageContext(packageName, 0);
            } catch (SecurityException | PackageManager.NameNotFoundException e) {
                return servicesRegistryEntry;
            }
            File file = getRegistryFile(packageContext);
            File bakFile = getBackupFile(packageContext);
            int tries = 5;
            boolean backUpAndBaseAvailable = false;
            File sourceFile = null;
            // Each pass spends one of the five tries, and with only the base file present no sleep
            // happens, so the loop ends within five passes.
            while (true) {
                int remainingTries = tries - 1;
                if (tries <= 0) {
                    break;
                }
                if (file.exists() || bakFile.exists()) {
                    if (bakFile.exists()) {
                        if (file.exists()) {
                            backUpAndBaseAvailable = true;
                            break;
                        }
                        try {
                            Thread.sleep(500);
                            tries = remainingTries;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Read failure for services registry - operation interrupted");
                        }
                    } else {
                        sourceFile = file;
                        tries = remainingTries;
                    }
                } else {
                    return servicesRegistryEntry;
                }
            }
            // When both files were seen, the base file is read; the backup is neither read nor
            // removed here.
            if (backUpAndBaseAvailable) {
                sourceFile = file;
            }
            if (sourceFile != null) {
                // Up to five read attempts, with no delay between them. A missing file or an
                // IOException spends one attempt, and five failures return null. A
                // ClassNotFoundException is thrown at once as a deserialization failure.
                int readTries = 5;
                while (true) {
                    int remainingReadTries = readTries - 1;
                    if (readTries <= 0) {
                        servicesRegistryEntry = null;
                        return servicesRegistryEntry;
                    }
                    if (sourceFile.exists()) {
                        WhitelistObjectInputStream deserializer = null;
                        try {
                            FileInputStream fis = new FileInputStream(sourceFile);
                            deserializer = new WhitelistObjectInputStream(fis);
                            servicesRegistryEntry = (ServicesRegistryEntry) deserializer.readObject();
                            if (deserializer != null) {
                                try {
                                    deserializer.close();
                                    // A successful read leaves the loop whether or not closing
                                    // succeeds, and the entry is returned at the end of the
                                    // method.
                                    break;
                                } catch (IOException e) {
                                    break;
                                }
                            }
                            return servicesRegistryEntry;
                        } catch (ClassNotFoundException e) {
                            if (deserializer != null) {
                                try {
                                    deserializer.close();
                                } catch (IOException closeError) {
                                }
                            }
                            IOException e3 = new IOException("Deserialization failure for Services Registry file.");
                            e3.initCause(e);
                            throw e3;
                        } catch (IOException e) {
                            if (deserializer != null) {
                                try {
                                    deserializer.close();
                                } catch (IOException closeError) {
                                }
                            }
                            readTries = remainingReadTries;
                        } catch (Throwable th) {
                            if (deserializer != null) {
                                try {
                                    deserializer.close();
                                } catch (IOException closeError) {
                                }
                            }
                            throw th;
                        }
                    } else {
                        readTries = remainingReadTries;
                    }
                }
            }
        }
        return servicesRegistryEntry;
    }

    /**
     * A backup means the last write did not finish, so any base file is deleted and the backup is
     * renamed into its place before reading. The caller must close the returned stream.
     */
    private static FileInputStream openForReading(Context context) throws IOException {
        File baseName = getRegistryFile(context);
        File backupName = getBackupFile(context);
        if (backupName.exists()) {
            if (!baseName.exists() || deleteFile(baseName)) {
                backupName.renameTo(baseName);
            } else {
                throw new IOException("Failed to delete services registry file");
            }
        }
        if (!baseName.exists()) {
            return null;
        }
        return new FileInputStream(baseName);
    }

    /**
     * Makes five delete attempts with 200 ms sleeps between them, so a file that cannot be deleted
     * costs about 800 ms before false is returned. An interrupt restores the flag and also returns
     * false.
     */
    private static boolean deleteFile(File file) {
        int tries = 5;
        try {
            while (!file.delete()) {
                tries--;
                if (tries <= 0) {
                    return false;
                }
                Thread.sleep(200);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * If no backup exists, the current file becomes the backup. If one already exists, it is the
     * last committed copy, so the base file left by an unfinished write is deleted instead.
     */
    private static FileOutputStream openForWriting(Context context) throws IOException {
        File baseName = getRegistryFile(context);
        if (baseName.exists()) {
            File backupName = getBackupFile(context);
            if (backupName.exists()) {
                if (!deleteFile(baseName)) {
                    throw new IOException("Failed to delete services registry file");
                }
            } else {
                baseName.renameTo(backupName);
            }
            setPermissions(backupName);
        }
        return new FileOutputStream(baseName);
    }

    /**
     * The file is synced to storage before close, and only then is the backup deleted. A crash
     * before that point leaves the backup for openForReading to restore.
     */
    private static void finishWrite(Context context, FileOutputStream fos) throws IOException {
        if (fos != null) {
            fos.flush();
            fos.getFD().sync();
            fos.close();
            setPermissions(getRegistryFile(context));
            getBackupFile(context).delete();
        }
    }

    /**
     * mkdir creates only the last level of the path, under getFilesDir. If it fails, an
     * IOException is thrown.
     */
    private static File ensureDirectory(Context context) throws IOException {
        File baseDir = getRegistryDirectory(context);
        if (baseDir.exists()) {
            setPermissions(baseDir);
        } else if (baseDir.mkdir()) {
            setPermissions(baseDir);
        } else {
            throw new IOException("Failed to create services directory " + baseDir);
        }
        return baseDir;
    }

    /**
     * Directories get mode 457 and files get mode 420. Before Gingerbread these are passed through
     * reflection to android.os.FileUtils.setPermissions, with -1 for owner and group. From
     * Gingerbread on, setExecutable or setReadable is called with ownerOnly false, which opens the
     * files to other packages, as loadFromPackage needs. Any failure becomes an IOException.
     */
    private static void setPermissions(File file) throws IOException {
        boolean isDirectory = file.isDirectory();
        int mode = isDirectory ? 457 : 420;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class<?> fileUtils = Class.forName("android.os.FileUtils");
                int res = ((Integer) fileUtils.getMethod("setPermissions", new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE}).invoke(null, file.getAbsolutePath(), Integer.valueOf(mode), -1, -1)).intValue();
                if (res != 0) {
                    throw new IOException();
                }
            } catch (Exception e) {
                throw new IOException("Failed to set file permissions. Exception: " + e.toString());
            }
        } else {
            try {
                if (isDirectory) {
                    Method m = File.class.getMethod("setExecutable", new Class[]{Boolean.TYPE, Boolean.TYPE});
                    m.invoke(file, new Object[]{true, false});
                } else {
                    Method m = File.class.getMethod("setReadable", new Class[]{Boolean.TYPE, Boolean.TYPE});
                    m.invoke(file, new Object[]{true, false});
                }
            } catch (Throwable t) {
                IOException failure = new IOException("Failed to set file permissions.");
                failure.initCause(t);
                throw failure;
            }
        }
    }

    /**
     * loadFromPackage passes a package context here, so the same layout locates another package's
     * copy.
     */
    private static File getRegistryDirectory(Context context) {
        return new File(context.getFilesDir(), ".Dcontainer");
    }

    private static File getRegistryFile(Context context) {
        return new File(getRegistryDirectory(context), "ServicesRegistry");
    }

    private static File getBackupFile(Context context) {
        return new File(getRegistryDirectory(context), "ServicesRegistry.bak");
    }

}
