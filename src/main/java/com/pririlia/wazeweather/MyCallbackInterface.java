/*
 * Declares one callback that hands a JSONObject to its implementer.
 */
package com.pririlia.wazeweather;

import org.json.JSONObject;

interface MyCallbackInterface {
    void callbackCall(JSONObject spotData);
}
