package com.dravorio.sdk;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest extends PZTestBase {

    @Test
    public void launchedActivityReachesPlatformAndInitAnswersUnity() throws Exception {
        // Launching alone must hand the activity to PZPlatform. A code of 0 is the successful init
        // answer.
        assertSame(host.activity, PZPlatform.getInstance().getActivity());
        JSONObject answer = new JSONObject(host.init());
        assertEquals(0, answer.getInt("code"));
    }
}
