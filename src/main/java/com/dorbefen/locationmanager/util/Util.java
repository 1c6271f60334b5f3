package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Util
{
    public static final String KEY_ALPHA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_BETA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_GAMMA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_DELTA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_EPSILON = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_ZETA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_ETA = StringCipher.decrypt(StringCipher.decode(""));
    public static final String KEY_THETA = StringCipher.decrypt(StringCipher.decode(""));

    public static JSONObject merge(JSONObject a, JSONObject b) throws JSONException
    {
        JSONObject result = new JSONObject();
        JSONObject[] sources = {a,b};

        for(JSONObject json : sources)
        {
            Iterator keys = json.keys();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                result.put(key, json.get(key));
            }
        }
        return result;
    }

    public static String keyName(int index)
    {
        switch(index)
        {
            case 0:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 1:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 2:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 3:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 4:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 5:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 7:
                return StringCipher.decrypt(StringCipher.decode(""));
            case 8:
                return StringCipher.decrypt(StringCipher.decode(""));
            default:
                return StringCipher.decrypt(StringCipher.decode(""));
        }
    }
}
