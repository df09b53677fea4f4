/*
 * Fetches the text at one URL on a background thread, parses it as a single JSON object, and hands
 * the object to a callback on the UI thread. When showDialog is set, the constructor creates a
 * spinner dialog, onPreExecute shows it and onPostExecute dismisses it. Any failure while
 * connecting, reading or parsing is logged and yields null, and in that case the callback is not
 * called.
 */
package com.pririlia.wazeweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class UrlContentRetriever extends AsyncTask<String, Integer, JSONObject> {
    MyCallbackInterface callback;
    private ProgressDialog dialog;
    private Activity activity;
    private boolean showDialog = false;

    /**
     * The dialog is created only when showDialog is true; otherwise it stays null, which
     * onPostExecute checks before dismissing.
     */
    UrlContentRetriever(MyCallbackInterface callback, Activity activity, boolean showDialog){
        this.callback = callback;
        this.activity = activity;
        this.showDialog = showDialog;
        if( this.showDialog )
            this.dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if( showDialog)
            initializeProgressDialog();
    }

    @Override
    protected JSONObject doInBackground(String... params){
        BufferedReader br = null;
        JSONObject myResult;

        try {
            // Only the first argument is used; any further URLs passed to execute are ignored.
            URL url = new URL(params[0]);
            URLConnection con = url.openConnection();
            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer tmpStr = new StringBuffer();
            String tmp;
            // readLine drops line terminators, so the lines are joined with no separator before
            // parsing.
            while ((tmp = br.readLine()) != null){
                tmpStr.append(tmp);
            }

            myResult = new JSONObject(tmpStr.toString());
            return myResult;
        } catch (Exception e) {
            Log.e("App", "yourDataTask", e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(JSONObject result){
        //Dialog ends
        if( dialog != null && dialog.isShowing() ){
            dialog.dismiss();
        }

        // The callback runs only on success, so callers never receive null.
        if( result != null )
            callback.callbackCall(result);
    }

    private void initializeProgressDialog(){
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(activity.getString(R.string.message_retrieving_weather_information));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling only closes the dialog and shows a toast; the background task keeps running,
        // and onPostExecute still delivers its result.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(activity,"Cancelado!",Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }
}
