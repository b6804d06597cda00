package com.solmetro.launcher.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Looper;

import com.solmetro.launcher.utils.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the profile of the user, fetched via the account.
 */
public class ProfileManager implements ProfileCallback
{
    /**
     * Holds the single instance, which is null until init.
     */
    private static final AtomicReference sInstance = new AtomicReference();
    
    /**
     * Decode an image to a thumbnail bitmap 
     * @param imageData image data in a byte array
     * @param thumbnailSize size of the thumbnail
     * @return a thumbnail bitmap
     */
    public static Bitmap decodeThumbnail( byte[] imageData, int thumbnailSize )
    {
        Bitmap thumbnail = null;
        // Returns null for null or empty input, or after an OutOfMemoryError.
        if ( imageData != null && imageData.length > 0 )
        {
            try
            {
                Bitmap source = BitmapFactory.decodeByteArray( imageData, 0, imageData.length );
                // Square-crop the bitmap and resize it to a smaller size
                // (thumbnailSize x
                // thumbnailSize)
                thumbnail = ThumbnailUtils
                        .extractThumbnail( source, thumbnailSize, thumbnailSize );
            } catch ( OutOfMemoryError e )
            {
                Logger.error( ProfileManager.class, "LAUNCHER_LIB",
                        "OutOfMemoryError while decoding self photo" );
            }
        }
        return thumbnail;
    }

    public static ProfileManager getInstance()
    {
        return ((ProfileManager) sInstance.get());
    }

    /**
     * The first call wins. Later calls build a new instance and discard it.
     */
    public static void init( Context context )
    {
        sInstance.compareAndSet( null, new ProfileManager( context ) );
    }

    private ProfileData profile;
    
    private Context context;
    
    private ProfileFetcher fetcher;

    private ProfileManager( Context context )
    {
        this.context = context.getApplicationContext();

    }
    
    /**
     * Blocks the calling thread and holds the lock while the looper runs, so concurrent callers
     * wait. A profile that was loaded is returned from then on. A failed fetch leaves profile
     * null, so the next call tries again.
     */
    public synchronized ProfileData fetchProfile( final String account )
    {
        if ( profile == null && fetcher == null )
        {
            if ( Looper.myLooper() == null )
            {
                Looper.prepare();
            }
            fetcher = new ProfileFetcher( context, account, this );
            fetcher.requestProfile();
            Looper.loop();
            fetcher = null;
        }

        return profile;
    }

    @Override
    public void onProfileLoaded( ProfileData profile )
    {
        this.profile = profile;
    }
}
