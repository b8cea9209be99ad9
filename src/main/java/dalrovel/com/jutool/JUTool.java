/*
 * Passes the Google Play install referrer to a Unity game. Unity first calls SetUnityObject to
 * name the receiving GameObject, then calls getInstallReferrer with a method name. The result
 * arrives later, from the connection callback, as a JSON string sent through UnitySendMessage to
 * that object and method. Because every reply is addressed through mObjName, it must be set before
 * the callback fires.
 */
package dalrovel.com.jutool;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class JUTool
{
    /**
     * Target GameObject name for every UnitySendMessage call; it is shared by all requests made
     * through this instance.
     */
    public String mObjName;
    private static final String TAG = "JUTool";

    public JUTool()
    {
    }

    public void SetUnityObject(String objName)
    {
        mObjName = objName;
    }

    /**
     * Wraps a status code and value as JSON, for example 200 and a referrer string giving
     * {"res_code":200,"value":"..."}. With a null value, org.json drops the key, so code 300
     * yields just {"res_code":300}.
     */
    private JSONObject buildResponse(int code, String value)
    {
        JSONObject response = new JSONObject();
        try
        {
            response.put("res_code", code);
            response.put("value", value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return response;
    }

    public void getInstallReferrer(Context context, final String objMethod)
    {
        // A new client is built on each call, so each request opens its own connection and the
        // callback reads from that client.
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener()
        {

            // The result is delivered only through the Unity message below; the caller gets
            // nothing back from getInstallReferrer itself.
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                switch (responseCode)
                {
                    case InstallReferrerResponse.OK:
                        // Connection established.
                        try
                        {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            Log.i(TAG, "installReferrer: " + response.getInstallReferrer());
                            // Code 200 tells the Unity side that value holds the raw referrer
                            // string.
                            JSONObject json = buildResponse(200, response.getInstallReferrer());
                            UnityPlayer.UnitySendMessage(mObjName, objMethod, json.toString());
                            // End connection after read the Install Referrer data.
                            referrerClient.endConnection();
                        }
                        catch (RemoteException e)
                        {
                            // If the read throws, no message reaches Unity; the connection is
                            // still ended.
                            e.printStackTrace();
                            referrerClient.endConnection();
                        }
                        break;
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        Log.e(TAG, "Connect installReferrer failed, code: FEATURE_NOT_SUPPORTED");
                        {
                            // Code 300 tells Unity the referrer API is unavailable; no value key
                            // is present.
                            JSONObject json = buildResponse(300, null);
                            UnityPlayer.UnitySendMessage(mObjName, objMethod, json.toString());
                        }
                        break;
                    // No message is sent to Unity here, so the Unity side receives no reply for
                    // this outcome.
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        Log.e(TAG, "Connect installReferrer failed, code: SERVICE_UNAVAILABLE");
                        break;
                    // These cases only log and leave the connection open.
                    case InstallReferrerResponse.SERVICE_DISCONNECTED:
                        // InstallReferrer service disconnected.
                        Log.e(TAG, "Connect installReferrer failed, code: SERVICE_DISCONNECTED");
                        break;
                    case InstallReferrerResponse.DEVELOPER_ERROR:
                        // Invalid request made to the InstallReferrer service.
                        Log.e(TAG, "Connect installReferrer failed, code: DEVELOPER_ERROR");
                        break;
                }
            }
            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                // A later disconnect is only logged; nothing reconnects and Unity is not notified.
                Log.e(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
