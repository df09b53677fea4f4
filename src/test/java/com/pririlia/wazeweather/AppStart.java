package com.pririlia.wazeweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the README says: the weather service's stand-in running, the yql_url setting
 * pointed at it, a device location; prints what MainActivity's screen shows, then the forecast it
 * opens. Not a test: surefire runs it only when asked for by name (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer server = Device.startWeatherService();
        Device.setLocation(Double.parseDouble(System.getProperty("latitude", "19.4326")),
                Double.parseDouble(System.getProperty("longitude", "-99.1332")));

        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The woeid of the place arrives from the service in the background.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Device.read("user_profiles/local-user/woeid") != null;
            }
        });
        print(main);

        main.findViewById(R.id.btWeatherPrevision).performClick();
        Device.idle();
        Intent forecastIntent = shadowOf(main).getNextStartedActivity();
        final Activity forecast = Robolectric.buildActivity(WeatherPrevisionActivity.class, forecastIntent).setup().get();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) forecast.findViewById(R.id.tvTemperature)).getText().length() > 0;
            }
        });
        print(forecast);
        server.stop(0);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), indent + "  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
