package com.solmetro.gt.icc;

/**
 * Suffixes an ICC address may carry after its package name.
 */
public final class DomainSuffixes {
    public static final String[] suffixes = {".iccReceivingActivity", ".com.solmetro.gd.service.GDIccService", ".IccReceivingActivity"};
}
