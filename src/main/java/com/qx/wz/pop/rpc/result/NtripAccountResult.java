/*
 * Fixes Result's data type to NtripAccount for SdkService.acquireDsk's call.
 */
package com.qx.wz.pop.rpc.result;

import com.qx.wz.pop.rpc.dto.NtripAccount;

public class NtripAccountResult extends Result<NtripAccount> {
}
