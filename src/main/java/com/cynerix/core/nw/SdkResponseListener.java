/*
 * Logs each raw response at error level. Only when SdkConfig.useUid is set does it pass the
 * response to the model's stepSucessSdk, with the step code, the result class and the "time" entry
 * of the request parameters. Otherwise the response is dropped after logging.
 */
package com.cynerix.core.nw;

import android.util.Log;

import com.cynerix.SdkConfig;
import com.android.volley.Response;

import java.util.Map;

public final class SdkResponseListener
  implements Response.Listener<String>
{
    final int stepCode;
    final Class resultClass;
    final Map params;
    final NwModel model;

    public SdkResponseListener(NwModel model, int stepCode, Class resultClass, Map params)
    {
        this.model = model;
        this.stepCode = stepCode;
        this.resultClass = resultClass;
        this.params = params;
    }

    @Override
    public final void onResponse(String response)
    {
        Log.e(this.model.TAG, "onResponse:" + response);
        if (SdkConfig.useUid)
            this.model.stepSucessSdk(this.stepCode, this.resultClass, (String)this.params.get("time"), response);
    }
}
