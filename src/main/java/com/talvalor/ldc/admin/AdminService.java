/*
 * Admin service type: a Lifecycle component that can also run as a thread's body.
 */
package com.talvalor.ldc.admin;

import com.talvalor.ldc.common.lifecycle.Lifecycle;

public interface AdminService extends Lifecycle, Runnable {

}
