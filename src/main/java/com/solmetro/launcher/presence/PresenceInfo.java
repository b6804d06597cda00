/*
 * Holds one contact's presence state and turns raw server fields into display values. applyJson
 * reads a JSON object and copies each field it finds. It sends availability and secondary presence
 * through updateAvailability, which maps them to a localized status text, a text resource and a
 * status icon resource. Display lookups need the Context held by PresenceManager: without it
 * updateAvailability changes nothing and getStatusMessage returns an empty string. applyJson
 * raises the dirty flag whenever it finds at least one field.
 */
package com.solmetro.launcher.presence;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.solmetro.launcher.R;
import com.solmetro.launcher.utils.Logger;

import org.json.JSONObject;

public class PresenceInfo
{

    private static String defaultTag = null;

    private String id;

    private String sipAddress;

    /**
     * Raw availability number from the server, kept so that a later update carrying only a
     * secondary presence can reuse it.
     */
    private int availability;

    /**
     * Localized text resolved from statusTextRes. It stays null until updateAvailability first
     * finds a Context, and while it is null getStatusMessage returns an empty string.
     */
    private String statusText;

    /**
     * Drawable resource for the status indicator; stays 0 until updateAvailability first runs with
     * a Context.
     */
    private int statusIconRes;

    private int statusTextRes;

    private String message;

    private String outOfOffice;

    /**
     * Cleared on every availability update that finds a Context.
     */
    private Drawable.ConstantState photoState;

    /**
     * Set true by updateAvailability once a Context is found, and by applyJson when any field was
     * present.
     */
    private boolean dirty = false;

    /**
     * Package-private; PresenceService.updatePresence creates one when the first update arrives
     * for a tracked id.
     */
    PresenceInfo()
    {
    }

    public int getStatusIconRes()
    {
        return statusIconRes;
    }

    /**
     * Picks the status text and icon from the availability range, then lets a recognized secondary
     * presence key replace the text but not the icon. When PresenceManager has no Context it
     * returns at once and leaves every field untouched, including availability.
     */
    void updateAvailability( int newAvailability, String newSecondaryPresence )
    {
        Context context = PresenceManager.getInstance().getContext();
        if ( context == null )
        {
            return;
        }

        this.availability = newAvailability;

        int resId = R.string.presence_offline;
        // Zero means no secondary key matched; Android resource ids are nonzero, so 0 cannot clash
        // with a real match.
        int secondaryTextId = 0;

        dirty = true;

        // Map the availability range to a status text and icon
        if ( newAvailability >= 3000
                && newAvailability <= 4499 )
        {
            resId = R.string.presence_available;
            statusIconRes = R.drawable.presence_status_online;
        } else if ( newAvailability >= 4500
                && newAvailability <= 5999 )
        {
            // Example: 5000 fails the 3000 to 4499 test and matches 4500 to 5999, so it gives the
            // idle-available text and icon.
            resId = R.string.presence_available_idle;
            statusIconRes = R.drawable.presence_status_online_idle;
        } else if ( newAvailability >= 6000
                && newAvailability <= 7499 )
        {
            resId = R.string.presence_busy;
            statusIconRes = R.drawable.presence_status_busy;
        } else if ( newAvailability >= 7500
                && newAvailability <= 8999 )
        {
            resId = R.string.presence_busy_idle;
            statusIconRes = R.drawable.presence_status_busy_idle;
        } else if ( newAvailability >= 9000
                && newAvailability <= 11999 )
        {
            resId = R.string.presence_do_not_disturb;
            statusIconRes = R.drawable.presence_status_dnd;
        } else if ( newAvailability >= 12000
                && newAvailability <= 14999 )
        {
            // Be-right-back and away share the away icon and differ only in their text.
            resId = R.string.presence_be_right_back;
            statusIconRes = R.drawable.presence_status_away;
        } else if ( newAvailability >= 15000
                && newAvailability <= 17999 )
        {
            resId = R.string.presence_away;
            statusIconRes = R.drawable.presence_status_away;
        } else if ( newAvailability >= 18000
                && newAvailability <= 99999 )
        {
            // 18000 to 99999 reads as offline, with the same plain icon as the unknown case below.
            resId = R.string.presence_offline;
            statusIconRes = R.drawable.presence_status;
        } else
        {
            // Anything below 3000, including negative values, or above 99999 lands here; for
            // example 2500 gives the unknown text with the plain status icon.
            resId = R.string.presence_unknown;
            statusIconRes = R.drawable.presence_status;
        }

        // The key is compared case-insensitively against key strings from resources; an empty or
        // unrecognized key keeps the text chosen from availability.
        if ( !TextUtils.isEmpty( newSecondaryPresence ) )
        {
            if ( context.getString( R.string.presence_secondary_key_off_work ).equalsIgnoreCase(
                    newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_off_work;
            } else if ( context.getString( R.string.presence_secondary_key_meeting ).equalsIgnoreCase(
                    newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_in_a_meeting;
            } else if ( context.getString( R.string.presence_secondary_key_phone ).equalsIgnoreCase(
                    newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_on_the_phone;
            } else if ( context.getString( R.string.presence_secondary_key_conference )
                    .equalsIgnoreCase( newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_in_a_conference;
            } else if ( context.getString( R.string.presence_secondary_key_out_of_office )
                    .equalsIgnoreCase( newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_out_of_office;
            } else if ( context.getString( R.string.presence_secondary_key_in_presentation )
                    .equalsIgnoreCase( newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_in_presentation;
            } else if ( context.getString( R.string.presence_secondary_key_urgent_interruptions_only )
                    .equalsIgnoreCase( newSecondaryPresence ) )
            {
                secondaryTextId = R.string.presence_urgent_interruptions_only;
            }

            // Only a matched key overrides the text, and the icon from the range stays: stored
            // availability 6500 plus the meeting key shows the busy icon with the in-a-meeting
            // text.
            if ( secondaryTextId != 0 )
            {
                resId = secondaryTextId;
            }
        }

        statusText = context.getString( resId );
        statusTextRes = resId;
        photoState = null;
    }

    void setId( String id )
    {
        this.id = id;
    }

    /**
     * Copies each recognized key that is present and returns true if at least one was found, even
     * when its value equals the one already stored. Each optString call uses a null fallback, so a
     * missing key can be told apart from one that is present.
     */
    boolean applyJson( JSONObject obj )
    {
        boolean updated = false;

        String newId = obj.optString( "id", null );
        if ( newId != null )
        {
            setId( newId );
            updated = true;
        }

        String newSipAddress = obj.optString( "sipaddress", null );
        if ( newSipAddress != null )
        {
            setSipAddress( newSipAddress );
            updated = true;
        }

        // -1 marks a missing availability, so a value of -1 sent by the server is handled exactly
        // like no value.
        int newAvailability = obj.optInt(
                "availability", -1 );

        String newSecondaryPresence = obj.optString(
                "secondarypresence", null );

        if ( newAvailability != -1 || newSecondaryPresence != null )
        {
            // With only secondarypresence in the update, the stored availability is reused, so the
            // icon stays as it was and only the text can change.
            updateAvailability( newAvailability != -1 ? newAvailability : availability, newSecondaryPresence );
            updated = true;
        }

        String newMessage = obj.optString( "message", null );
        if ( newMessage != null )
        {
            setMessage( newMessage );
            updated = true;
        }

        String newOutOfOffice = obj.optString(
                "outofoffice", null );
        if ( newOutOfOffice != null )
        {
            setOutOfOffice( newOutOfOffice );
            updated = true;
        }

        // dirty is raised here even if updateAvailability returned early for lack of a Context.
        if ( updated )
        {
            dirty = true;
        }

        return updated;
    }

    /**
     * Chooses which free text goes with the status: the out-of-office text when statusText equals
     * the localized out-of-office label, otherwise the message. Returns an empty string before the
     * first successful availability update or when there is no Context; either chosen field can
     * itself be null.
     */
    public String getStatusMessage()
    {
        if ( statusText == null )
        {
            return "";
        }

        Context context = PresenceManager.getInstance().getContext();
        if ( context == null )
        {
            return "";
        }
        String outOfOffice = context.getString( R.string.presence_out_of_office );
        // Compares rendered text, not resource ids; statusText holds this label when the
        // out-of-office secondary key matched in updateAvailability.
        if ( outOfOffice.equalsIgnoreCase( statusText ) )
        {
            return this.outOfOffice;
        } else
        {
            return message;
        }
    }

    void setSipAddress( String sipAddress )
    {
        this.sipAddress = sipAddress;
    }

    void setMessage( String message )
    {
        this.message = message;
    }

    void setOutOfOffice( String outOfOffice )
    {
        this.outOfOffice = outOfOffice;
    }

    /**
     * The id and the status message go through Logger.sanitize; the status text is appended as it
     * is.
     */
    @Override
    public String toString()
    {
        return Logger.sanitize( id ) + " " + statusText + " "
                + Logger.sanitize( getStatusMessage() );
    }
}
