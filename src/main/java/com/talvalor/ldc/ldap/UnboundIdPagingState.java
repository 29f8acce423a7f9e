/*
 * Mutable holder for simple paged-results search progress: the resume cookie, the control, the
 * page number, result counts and whether more pages remain.
 */
package com.talvalor.ldc.ldap;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

public class UnboundIdPagingState {
    public ASN1OctetString resumeCookie = null;
    public SimplePagedResultsControl resultsControl = null;
    public int page = 0;
    public int totalResultsCount = 0;
    public int pageResultsCount = 0;
    public boolean moreResults = false;
}
