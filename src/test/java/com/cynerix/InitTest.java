/*
 * Checks that init answers with one empty success and no error, binds the BLE service and reports
 * Bluetooth enabled.
 */
package com.cynerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cynerix.core.SDKCoreHelper;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initBindsTheBleServiceAndAnswersSuccess() {
        Result result = init();
        assertEquals("[]", result.errors.toString());
        // Exactly one success, an empty string.
        assertEquals(java.util.Collections.singletonList(""), result.successes);
        assertNotNull(SDKCoreHelper.getInstance().bleService);
        assertTrue(SDKCoreHelper.isBleEnable());
    }
}
