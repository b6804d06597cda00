package com.solmetro.gdsf.engine;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.salesforce1.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class GoodFileProviderTest {

    @Test
    public void queryAndOpenFileGiveTheSecureFilesNameSizeTypeAndContent() throws Exception {
        AppRun.freshProcess();
        AppRun.startApp(AppRun.launcherIntent());
        new File("068A0000001").mkdir();
        FileOutputStream out = new FileOutputStream("068A0000001/report.txt");
        out.write("quarterly numbers".getBytes("UTF-8"));
        out.close();

        ContentResolver resolver = AppRun.app().getContentResolver();
        Uri uri = Uri.parse("content://com.solmetro.goodshare.fileProvider/068A0000001/report.txt");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        assertEquals("report.txt", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals("text/plain", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        assertEquals(17, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        cursor.close();

        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
        byte[] b = new byte[64];
        int n = in.read(b);
        in.close();
        assertEquals("quarterly numbers", new String(b, 0, n, "UTF-8"));
    }
}
