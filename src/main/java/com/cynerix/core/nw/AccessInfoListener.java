/*
 * Handles the response of an access-server lookup and either runs the pending request or tries the
 * next server. The response is parsed into AccessInfo. When the status is "1" and SDK data is
 * present, the resolved address is stored on the model and the held request is sent there through
 * doRealRequest. Any other outcome walks a fixed chain of three base URLs through model.getUrl,
 * with the same request data, and gives up with a ServerError passed to handleError after the
 * third.
 */
package com.cynerix.core.nw;

import com.cynerix.BleLog;
import com.cynerix.JsonUtil;
import com.cynerix.core.nw.entity.AccessInfo;
import com.android.volley.Response;
import com.android.volley.ServerError;

import java.util.Map;

public final class AccessInfoListener
  implements Response.Listener<String>
{
  /**
   * Captures the pending request so it can be replayed unchanged against whichever server finally
   * resolves.
   */
  public AccessInfoListener(NwModel model, int stepCode, Map params, Map headers, Map files, String baseUrl)
  {
    this.model = model;
    this.stepCode = stepCode;
    this.params = params;
    this.headers = headers;
    this.files = files;
    this.baseUrl = baseUrl;
  }

  @Override
  public final void onResponse(String response) {
    AccessInfo accessInfo = JsonUtil.parse(response, AccessInfo.class);
    if (accessInfo != null) {
      if (accessInfo.getStatus().equals("1")) {
        if ((accessInfo.getData() != null) && (accessInfo.getData().getSdk() != null)) {
          this.model.url = (accessInfo.getData().getSdk().getHttpType() + "://" + accessInfo.getData().getSdk().getIp() + ":" + accessInfo.getData().getSdk().getPort() + accessInfo.getData().getSdk().getPath());
          BleLog.print(this.model.TAG, "url:" + this.model.url);
          this.model.doRealRequest(this.model.url, this.stepCode, this.params, this.headers, this.files);
          return;
        }
        // baseUrl tells which server gave this answer, so the next one in the chain is asked. The
        // same fallback repeats for a missing SDK block, a status other than "1", and an unparsed
        // response.
        if (this.baseUrl.equals("https://access1.service.example/resource/pro")) {
          this.model.getUrl("https://access2.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
          return;
        }

        if (this.baseUrl.equals("https://access2.service.example/resource/pro")) {
          this.model.getUrl("https://access3.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
          return;
        }
        // Reached for the third server or any unlisted base URL, which ends the chain.
        this.model.handleError(new ServerError(), this.stepCode, this.params, this.headers, this.files);
        return;
      }
      // Status other than "1": the same fallback as a missing SDK block.
      if (this.baseUrl.equals("https://access1.service.example/resource/pro")) {
        this.model.getUrl("https://access2.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
        return;
      }

      if (this.baseUrl.equals("https://access2.service.example/resource/pro")) {
        this.model.getUrl("https://access3.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
        return;
      }
      this.model.handleError(new ServerError(), this.stepCode, this.params, this.headers, this.files);
      return;
    }
    // The parse yielded null, so the response is treated like a failed lookup.
    if (this.baseUrl.equals("https://access1.service.example/resource/pro")) {
      this.model.getUrl("https://access2.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
      return;
    }

    if (this.baseUrl.equals("https://access2.service.example/resource/pro")) {
      this.model.getUrl("https://access3.service.example/resource/pro", this.stepCode, this.params, this.headers, this.files);
      return;
    }
    this.model.handleError(new ServerError(), this.stepCode, this.params, this.headers, this.files);
  }

  /**
   * Request pieces held only for forwarding. None is read or changed here.
   */
  final NwModel model;
  final int stepCode;
  final Map params;
  final Map headers;
  final Map files;
  final String baseUrl;
  }
