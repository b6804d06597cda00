/*
 * Describes the save-edited-file service, with the method saveEdit and two listed versions.
 */
package com.solmetro.gdsf.icc.service;

import com.solmetro.gdsf.icc.AbstractGoodService;

public class SaveEditedFileService extends AbstractGoodService {

    public static final String ID = "com.solmetro.gdservice.save-edited-file";

    public static final String[] SUPPORTED_VERSIONS = {"1.0.0.0", "1.0.0.1"};

    public static final String SUPPORTED_METHOD = "saveEdit";

    @Override
    public String getServiceId() {
        return ID;
    }

    @Override
    public String getDefaultMethod() {
        return SUPPORTED_METHOD;
    }

    @Override
    public String getDefaultVersion() {
        return SUPPORTED_VERSIONS[1];
    }
}
