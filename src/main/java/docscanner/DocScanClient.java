/*
 * Client for the document-scanning UI API. The static API descriptor is built once from a new
 * client key and a ClientBuilder, and the constructor passes all its arguments unchanged to
 * GoogleApi.
 */
package docscanner;

import android.app.Activity;
import android.content.Context;

import clientbuilders.ClientBuilder;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

public final class DocScanClient extends GoogleApi {
   public static final Api API;

   public DocScanClient(Context context, Activity activity, Api api, Api.ApiOptions options, GoogleApi.Settings settings) {
      super(context, activity, api, options, settings);
   }

   static {
      Api.ClientKey clientKey = new Api.ClientKey();
      ClientBuilder builder = new ClientBuilder(14);
      API = new Api("MlKitDocScanUI.API", builder, clientKey);
   }
}
