/*
 * Lists the five services the app offers, each wrapping a service object that receives every
 * IGoodService call. A static table built when the class loads maps service ids to constants for
 * lookup. getAvailableGDServiceApps asks GDAndroid which installed apps provide a service at its
 * default version.
 */
package com.solmetro.gdsf.icc;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.icc.service.EditFileService;
import com.solmetro.gdsf.icc.service.OpenHttpUrlService;
import com.solmetro.gdsf.icc.service.SaveEditedFileService;
import com.solmetro.gdsf.icc.service.SendMailService;
import com.solmetro.gdsf.icc.service.TransferFileService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public enum IccService implements IGoodService {


    SAVE_EDITED_FILE(new SaveEditedFileService()),
    TRANSFER_FILE(new TransferFileService()),
    EDIT_FILE(new EditFileService()),
    SEND_MAIL(new SendMailService()),
    OPEN_HTTP_URL(new OpenHttpUrlService());

    private static final HashMap<String, IccService> ID_TO_SERVICE = new HashMap<String, IccService>(3);

    static {
        for (IccService service : values()) {
            ID_TO_SERVICE.put(service.getServiceId(), service);
        }
    }

    private final IGoodService mService;

    IccService(IGoodService service) {
        mService = service;
    }

    /**
     * Returns null for an unknown or null id.
     */
    public static IccService getService(String serviceId) {
        return ID_TO_SERVICE.get(serviceId);
    }





    /**
     * Keyed by the native package name taken from each app's address, so two apps that give the
     * same package keep only the last one.
     */
    public Map<String, GDAppDetail> getAvailableGDServiceApps() {
        final Vector<GDAppDetail> allApps
                = GDAndroid.getInstance().getApplicationDetailsForService(getServiceId(), getDefaultVersion());
        final Map<String, GDAppDetail> apps = new HashMap<String, GDAppDetail>(allApps.size());

        for (GDAppDetail app : allApps) {
            apps.put(Utils.getNativePackageName(app.getAddress()), app);
        }
        return apps;
    }



    @Override
    public String getServiceId() {
        return mService.getServiceId();
    }

    @Override
    public boolean isVersionSupported(String version) {
        return mService.isVersionSupported(version);
    }

    @Override
    public IGoodServiceProcessor getProcessor(String version) {
        return mService.getProcessor(version);
    }

    @Override
    public Set<String> getSupportedVersions() {
        return mService.getSupportedVersions();
    }

    @Override
    public String getDefaultMethod() {
        return mService.getDefaultMethod();
    }

    @Override
    public String getDefaultVersion() {
        return mService.getDefaultVersion();
    }

}
