/* Stands in for the TapTap SDK: the answer of the compliance (anti-addiction) check. */
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, Object> extra);
}
