/*
 * Builds a JSON bid request for an ad out of one impression object, an app object, a device object
 * and a user object. createBidRequest is the entry point. It calls the four create methods and
 * nests their results under "imp" (as a one-element array), "app", "device" and "user". Each
 * builder catches JSONException itself and returns whatever it had filled before the failure, so a
 * caller gets a partial object instead of an exception.
 */
package com.leo.platformlib.tools;

import android.content.Context;
import android.text.TextUtils;

import com.leo.platformlib.business.core.NetworkInfo2;
import com.leo.platformlib.config.Constants;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidRequestBuilder {

    public static JSONObject createImp() {
        JSONObject jImp = new JSONObject();
        try {
            // The id is a random UUID with its hyphens removed, which gives 32 hex characters. A
            // new id is made on every call.
            jImp.put("id", UUID.randomUUID().toString().replace("-", ""));
            jImp.put("native", "");
            jImp.put("instl", 5);
            jImp.put("tagid", "YOUR_TAG_ID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jImp;
    }

    public static JSONObject createApp(Context context) {
        JSONObject jApp = new JSONObject();
        try {
            jApp.put("id", DeviceInfo.getPackageName(context));
            jApp.put("name", DeviceInfo.getAppName(context));
            jApp.put("ver", DeviceInfo.getVersionName(context));
            // The package name is written twice, once as "id" and once as "bundle".
            jApp.put("bundle", DeviceInfo.getPackageName(context));

            String channel = NetworkInfo2.getChannel();
            // The channel is added only when it is non-null and non-empty, so the key is left out
            // rather than sent blank.
            if (!TextUtils.isEmpty(channel)) {
                jApp.put("channel", channel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jApp;
    }

    public static JSONObject createDevice(Context context) {
        JSONObject jDevice = new JSONObject();
        try {
            jDevice.put("dnt", 0);
            jDevice.put("ua", DeviceInfo.getUserAgent());
            jDevice.put("ip", DeviceInfo.getIpAddress());

            JSONObject jGeo = new JSONObject();
            // The location array is read at index 0 as latitude and index 1 as longitude, so it
            // must hold at least two entries.
            double[] geo = DeviceInfo.getLocation(context);
            jGeo.put("lat", geo[0]);
            jGeo.put("lon", geo[1]);
            jGeo.put("country", DeviceInfo.getCountry(context));
            jDevice.put("geo", jGeo);

            jDevice.put("did", DeviceInfo.getDeviceId(context));
            jDevice.put("dpid", DeviceInfo.getPlatformDeviceId(context));
            jDevice.put("mac", DeviceInfo.getMacAddress(context));
            jDevice.put("carrier", DeviceInfo.getCarrier(context));
            jDevice.put("language", DeviceInfo.getLanguage());
            jDevice.put("make", DeviceInfo.getManufacturer());
            jDevice.put("model", DeviceInfo.getModel());
            jDevice.put("os", DeviceInfo.getOs());
            jDevice.put("osv", DeviceInfo.getOsVersion());
            jDevice.put("connectiontype", DeviceInfo.getConnectionType(context));
            jDevice.put("devicetype", Constants.DEVICE_TYPE);
            jDevice.put("s_density", DeviceInfo.getScreenDensity(context));
            // The screen size comes back as a JSON object, and its "x" and "y" ints become "sw"
            // and "sh". If either key is missing, getInt throws JSONException, which skips the
            // remaining puts, so "orientation" and "gadid" are then absent.
            JSONObject sizeObj = DeviceInfo.getScreenSize(context);
            jDevice.put("sw", sizeObj.getInt("x"));
            jDevice.put("sh", sizeObj.getInt("y"));
            jDevice.put("orientation", DeviceInfo.getOrientation(context));
            jDevice.put("gadid", DeviceInfo.getAdvertisingId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jDevice;
    }

    public static JSONObject createUser(Context context) {
        JSONObject jUser = new JSONObject();
        // Returns an empty object so that "user" is still present in the request.
        return jUser;
    }

    public static JSONObject createBidRequest(Context context) {
        JSONObject jBid = new JSONObject();
        try {
            // The request id uses the same hyphen-free UUID form as the impression id. The two ids
            // are generated separately.
            jBid.put("id", UUID.randomUUID().toString().replace("-", ""));

            JSONArray jImps = new JSONArray();
            jImps.put(createImp());
            jBid.put("imp", jImps);

            jBid.put("app", createApp(context));
            jBid.put("device", createDevice(context));
            jBid.put("user", createUser(context));

            jBid.put("tmax", 300);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jBid;
    }
}
