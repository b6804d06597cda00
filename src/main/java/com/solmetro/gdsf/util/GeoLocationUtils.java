/*
 * Reports whether device location is usable. isGeoLocationMuted asks the LocationManager for the
 * best provider that meets loose criteria (coarse accuracy, cost allowed, no power limit).
 * isGPSEnabled checks only the GPS provider.
 */
package com.solmetro.gdsf.util;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class GeoLocationUtils
{

    public static boolean isGeoLocationMuted( Context ctx )
    {
        LocationManager locManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria locationCritera = new Criteria();
        locationCritera.setAccuracy(Criteria.ACCURACY_COARSE);
        locationCritera.setAltitudeRequired(false);
        locationCritera.setBearingRequired(false);
        locationCritera.setCostAllowed(true);
        locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);

        // Passing true limits the search to enabled providers. A null name means no provider fits,
        // and that case is reported as muted.
        String providerName = locManager.getBestProvider(locationCritera, true);
        if (providerName != null && locManager.isProviderEnabled(providerName)) 
        {   
            // Provider is enabled
            return false;
        }
        else 
            return true;
    }
    
    public static boolean isGPSEnabled( Context ctx )
    {
        LocationManager locManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
