/*
 * Describes the transfer-file service, with the method transferFile and the default version
 * 1.0.0.0. Its versions, support checks and processors all come from the base class map.
 */
package com.solmetro.gdsf.icc.service;

import com.solmetro.gdsf.icc.AbstractGoodService;

public class TransferFileService extends AbstractGoodService {

    public static final String ID = "com.solmetro.gdservice.transfer-file";

    public static final String SUPPORTED_VERSION = "1.0.0.0";

    public static final String SUPPORTED_METHOD = "transferFile";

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
        return SUPPORTED_VERSION;
    }
}
