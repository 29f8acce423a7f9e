package com.talvalor.ldc.ldap;

/**
 * Wraps classification for OU filtering.
 *
 */
public interface OUFilter {

}
