/*
 * Fetches the account owner's directory profile through a retry loop driven by the current
 * thread's Looper. requestProfile needs a server URL and an auth token, then dispatches a lookup
 * whose reply reaches onResponse. Failures, token errors and a missing token post message 8891
 * after a one-second delay, and handleMessage answers it by calling requestProfile again. A
 * successful reply is turned into a ProfileData by buildProfile and handed to the callback, after
 * which quitLooper ends the loop the caller is running. The third token error also ends the loop.
 */
package com.solmetro.launcher.profile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solmetro.launcher.R;
import com.solmetro.launcher.comms.MediaType;
import com.solmetro.launcher.comms.PresenceClient;
import com.solmetro.launcher.comms.RequestBody;
import com.solmetro.launcher.comms.RequestDispatcher;
import com.solmetro.launcher.comms.ResponseCallback;
import com.solmetro.launcher.comms.ServiceRequest;
import com.solmetro.launcher.comms.ServiceRequest.HttpMethod;
import com.solmetro.launcher.comms.ServiceRequest.RequestHeader;
import com.solmetro.launcher.comms.ServiceResponse;
import com.solmetro.launcher.utils.AvatarDrawable;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFetcher extends Handler implements ResponseCallback
{
    /**
     * Delay in milliseconds before each posted retry message.
     */
    private final static int LOOP_QUIT_DELAY_MILLIS = 1000;

    private final Context context;

    private final String account;

    private final RequestDispatcher comms;

    /**
     * Counts token error responses with code 3001; reset to zero after a successful profile.
     */
    private int invalidTokenCount = 0;

    private final PresenceClient server;

    private final ProfileCallback callback;

    /**
     * Registers itself as the dispatcher's response listener before any request goes out. The
     * implicit Handler constructor binds this object to the calling thread's Looper, which must
     * already exist.
     */
    ProfileFetcher( Context context, String account, ProfileCallback callback )
    {
        this.context = context;
        this.server = new PresenceClient( "com.solmetro.gdservice.enterprise.directory" );
        this.account = account;
        this.callback = callback;
        this.comms = new RequestDispatcher();
        comms.setListener( this );
    }

    /**
     * Builds an off-screen square TextView for drawing initials. It is measured and laid out by
     * hand because it is never attached to a window, and without that draw() would have no size.
     */
    private static TextView createPhotoView( Context context, int size )
    {
        final TextView newView = new TextView( context );
        final int dim = View.MeasureSpec.makeMeasureSpec( size, View.MeasureSpec.EXACTLY );
        newView.measure( dim, dim );
        newView.setTextSize( 18 );
        newView.setGravity( Gravity.CENTER );
        newView.setTextColor( Color.WHITE );
        newView.setBackgroundColor( Color.GRAY );
        newView.layout( 0, 0, size, size );
        return newView;
    }

    /**
     * Wraps the call in a ServiceRequest whose only header carries the auth token.
     */
    private ServiceRequest buildRequest( String tag, HttpMethod verb, String uri, String token,
            RequestBody body )
    {
        RequestHeader[] headers = {

            new RequestHeader( "X-Good-GD-AuthToken", token )
        };

        Logger.verbose( this, "Profile Service", server.toString() );
        return new ServiceRequest( tag, verb, uri, headers, body );
    }

    /**
     * Quits the Looper of the calling thread, which ends the Looper.loop() driving this fetcher,
     * so it must run on the fetcher's own thread.
     */
    private void quitLooper()
    {
        Looper looper = Looper.myLooper();
        looper.quit();
    }

    /**
     * Decides the next step for one result object: quit, reset the token and retry, mark the
     * current server failed and retry, or build the profile and quit.
     */
    private void handleServerResponse( JSONObject result )
    {
        // Errors may be returned inside a success response.
        JSONObject errorObj = result.optJSONObject( "error" );
        if ( errorObj != null )
        {
            // A missing errorCode reads as 0 and takes the generic branch below.
            int errorCode = errorObj.optInt( "errorCode", 0 );
            if ( errorCode == 2001 )
            {
                Logger.info( this, "Profile Service", "handleServerResponse: SUBSCRIPTION_NOT_FOUND" );

                quitLooper();
            } else if ( errorCode == 3001 )
            {
                Logger.warn( this, "Profile Service",
                        "handleServerResponse: bad gd auth token, requesting new token" );

                invalidTokenCount++;
                Logger.info( this, "Profile Service",
                        "requestFailedGDAuthTokenInvalid: invalidGdAuthTokens = "
                                + invalidTokenCount );

                // Example: the first and second token errors clear the token and retry; the third
                // makes the count 3 and ends the loop.
                if ( invalidTokenCount < 3 )
                {
                    // need to re-init here to get a new gd auth token
                    NetworkUtils.clearAuthToken( server.getCurrentServerUrl() );

                    server.reset();
                    // 8891: request the profile again
                    sendEmptyMessageDelayed(8891,LOOP_QUIT_DELAY_MILLIS);
                } else
                {
                    quitLooper();
                }
            }
            else
            {
                Logger.warn( this, "Profile Service", "handleServerResponse: error code: "
                        + errorCode );
                // Any other code marks the current server failed before the delayed retry.
                server.markCurrentFailed();
                sendEmptyMessageDelayed( 8891,LOOP_QUIT_DELAY_MILLIS);
            }
        } else
        {
            Logger.info( this, "Profile Service", "handleServerResponse: success response " );

            // buildProfile calls back before the loop is quit, so fetchProfile sees the profile
            // once loop() returns.
            buildProfile( result );

            // Reset counter so can have 3 attempts if the token
            // somehow becomes invalid again.
            invalidTokenCount = 0;
            quitLooper();
        }
    }

    /**
     * Starts or retries one lookup. With no server URL it gives up and quits the loop; with no
     * token it asks for one and retries later, or quits if that request is refused; otherwise it
     * dispatches the lookup.
     */
    void requestProfile()
    {
        Logger.info( this, "Profile Service", "request profile for " + Logger.sanitize( account ) );
        String serverUrl = server.getCurrentServerUrl();
        if ( serverUrl == null )
        {
            Logger.info( this, "Profile Service",
                    "requestUserProfile: no servers right now" );
            quitLooper();
        } else
        {
            // Reads the token for the same server the request will go to.
            String token = NetworkUtils.getAuthToken( server.getCurrentServerUrl() );
            if ( token == null )
            {
                if ( NetworkUtils.requestAuthToken() )
                {
                    // get an auth token, then try again
                    sendEmptyMessageDelayed( 8891,
                            LOOP_QUIT_DELAY_MILLIS );
                } else
                {
                    quitLooper();
                }
            } else
            {

                JSONObject body = new JSONObject();
                try
                {
                    body.put( "Account", account );
                    body.put( "SearchKey", account );
                    body.put( "MaxNumber", 10 );

                    JSONArray array = new JSONArray();
                    array.put( "DisplayName" );
                    array.put( "GivenName" );
                    array.put( "Surname" );
                    array.put( "Photo" );
                    array.put( "WeddingAnniversary" );

                    body.put( "UserShape", array );

                } catch ( JSONException e )
                {
                    Logger.info( this, "Profile Service",
                            "JSONException occurred when fetching profile." );
                }

                // While a request is already in flight this does nothing, and that request's
                // response keeps the loop going.
                if ( comms.isIdle() )
                {
                    ServiceRequest request = buildRequest( "getProfile", HttpMethod.POST, String
                            .format( "%s/directoryservice/lookupuser", serverUrl ),
                            token, new RequestBody( MediaType.JSON, body ) );

                    comms.dispatch( request );
                }
            }
        }
    }

    /**
     * Turns the body into a JSON array, wrapping a single object in a one-element array, and hands
     * each element to handleServerResponse. An unsuccessful status, a missing media type or body,
     * or unparsable text marks the server failed and schedules a retry.
     */
    @Override
    public void onResponse( ServiceRequest request, ServiceResponse response )
    {
        RequestBody body = response.getBody();

        JSONArray jsonArray = null;

        // Requires response.getBody() to be non-null, since its fields are read here even for a
        // failed response.
        boolean responseFailed = !response.isSuccessful() || body.getMediaType() == null
                || body.getBody() == null;

        if ( !responseFailed )
        {
            try
            {
                // Tries an array first; a reply holding one object fails here and is parsed again
                // as an object below.
                jsonArray = new JSONArray( body.getBodyString() );
            } catch ( JSONException e1 )
            {
                try
                {
                    JSONObject jsonObject = new JSONObject( body.getBodyString() );
                    jsonArray = new JSONArray();
                    jsonArray.put( jsonObject );
                } catch ( JSONException e )
                {
                    responseFailed = true;
                }
            }
        }

        if ( responseFailed )
        {
            Logger.info( this, "Profile Service", "handleServerResponse: request " + request.getTag() + " failed: "
                    + response.getHttpStatus() );
            server.markCurrentFailed();
            sendEmptyMessageDelayed( 8891,
                    LOOP_QUIT_DELAY_MILLIS );
            return;
        }

        try
        {
            for ( int i = 0; i < jsonArray.length(); i++ )
            {
                JSONObject jsonObject = jsonArray.getJSONObject( i );
                handleServerResponse( jsonObject );
            }
        } catch ( JSONException e )
        {
            // An element that is not an object ends processing without a retry and without
            // quitting the loop.
            return;
        }
    }

    /**
     * Builds the avatar from the Base64 Photo field when present, otherwise from the uppercased
     * first letters of GivenName and Surname, then reports the result to the callback. A
     * JSONException is logged and the callback still runs with what was read, so the name or the
     * icon can be null.
     */
    protected synchronized void buildProfile( JSONObject object )
    {
        Bitmap photo = null;
        String displayName = null;
        try
        {
            if ( object.has( "DisplayName" ) )
            {
                displayName = object.getString( "DisplayName" );
            } else
            {
                displayName = "";
            }

            String photoBase64String = null;
            if ( object.has( "Photo" ) )
            {
                photoBase64String = object.getString( "Photo" );
            }
            
            if ( photoBase64String != null )
            {
                // Decodes the Base64 text to image bytes, which are cropped and scaled to a square
                // of the profile photo height; decodeThumbnail returns null for empty data or when
                // it runs out of memory.
                byte[] jpegBytes = Base64.decode( photoBase64String, Base64.DEFAULT );
                int thumbnailSize = context.getResources().getDimensionPixelSize(
                        R.dimen.launchpad_profile_photo_height );
                photo = ProfileManager.decodeThumbnail( jpegBytes, thumbnailSize );
            } else
            {
                // No photo: draw the initials instead
                String firstName = null;
                if ( object.has( "GivenName" ) )
                {
                    firstName = object.getString( "GivenName" ).trim();
                }

                String surname = null;

                if ( object.has( "Surname" ) )
                {
                    surname = object.getString( "Surname" ).trim();
                }

                boolean hasFirst = !TextUtils.isEmpty( firstName );
                boolean hasLast = !TextUtils.isEmpty( surname );
                if ( hasFirst || hasLast )
                {
                    Resources resources = context.getResources();
                    int thumbnailSize = resources
                            .getDimensionPixelSize( R.dimen.launchpad_profile_photo_height );
                    TextView photoView = createPhotoView( context, thumbnailSize );
                    StringBuilder builder = new StringBuilder();
                    if ( hasFirst )
                    {
                        // Example: GivenName " maria " with no Surname trims to "maria" and gives
                        // "M"; when both are empty no bitmap is drawn and the icon stays null.
                        builder.append( firstName.charAt( 0 ) );
                    }
                    if ( hasLast )
                    {
                        builder.append( surname.charAt( 0 ) );
                    }
                    photoView.setText( builder.toString().toUpperCase() );
                    photo = Bitmap.createBitmap( thumbnailSize, thumbnailSize,
                            Bitmap.Config.ARGB_8888 );
                    // Renders the laid-out view into the ARGB bitmap of the same square size.
                    photoView.draw( new Canvas( photo ) );
                }
            }

        } catch ( JSONException e )
        {
            Logger.logException( this, "Profile Service", "handleServerResponse", e );
        }
        final AvatarDrawable drawable;
        // A bitmap becomes a circular AvatarDrawable; without one the profile carries a null icon.
        if ( photo != null )
        {
            drawable = new AvatarDrawable( photo );
            drawable.setCircular( true );
        } else
        {
            drawable = null;
        }
        callback.onProfileLoaded( new ProfileData( drawable, displayName ) );
    }

    /**
     * Runs on the fetcher's Looper: 8891 repeats requestProfile, 8899 ends the loop, and any other
     * code is ignored.
     */
    @Override
    public void handleMessage( Message msg )
    {
        switch ( msg.what )
        {
            case 8891:
                requestProfile();
                break;
            case 8899:
                quitLooper();
                break;
        }
    }
}
