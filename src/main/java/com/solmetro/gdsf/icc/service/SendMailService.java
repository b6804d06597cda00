package com.solmetro.gdsf.icc.service;

import com.solmetro.gdsf.icc.AbstractGoodService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes the send-email service by its fixed id, the method sendEmail and the single version
 * 1.0.0.0. Its reported versions come from a static set rather than the base class map, while
 * support checks and processor lookup still use that map.
 */
public class SendMailService extends AbstractGoodService {

    public static final String ID = "com.solmetro.gfeservice.send-email";

    public static final String SUPPORTED_VERSION = "1.0.0.0";
    private static final HashSet<String> VERSION_SET = new HashSet<String>();

    static {
        VERSION_SET.add(SUPPORTED_VERSION);
    }

    public static final String SUPPORTED_METHOD = "sendEmail";

    @Override
    public String getServiceId() {
        return ID;
    }

    @Override
    public Set<String> getSupportedVersions() {
        return Collections.unmodifiableSet(VERSION_SET);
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
