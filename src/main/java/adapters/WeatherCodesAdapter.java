/*
 * Shows a list of row maps as rows of the weather_code_row layout, each with the image picked by
 * the row's "code" and the text of its "description". Rows are recycled through convertView, so
 * every row's image and text are set again each time it is drawn. getItem returns only the
 * position, so callers read a row's map through getItemData.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.wazeweather.R;

import helpers.WeatherStatus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter of the weather-status spinner, each row a map with "code" and "description" keys,
 * shown as the status's image and description.
 */
public class WeatherCodesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list, held by reference and not copied, so later changes to that list show up
     * here.
     */
    private ArrayList<HashMap<String, String>> data;

    public WeatherCodesAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
        this.data = list;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // As in ForecastsAdapter, the row map is given by getItemData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rows are added or removed before them.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A view is inflated only when there is none to recycle; a recycled view still shows the
        // previous row until the two setters below overwrite it.
        if (vi == null)
            vi = inflater.inflate(R.layout.weather_code_row, parent, false);

        // A row without "code" still gets an image: the null is concatenated into
        // "weather_status_null", which is not found, so WeatherStatus falls back to
        // weather_status_3200.
        HashMap<String, String> item = data.get(position);
        ((ImageView) vi.findViewById(R.id.ivWeatherCode)).setImageResource(WeatherStatus.getStatusImage(item.get("code"), vi.getContext()));
        ((TextView) vi.findViewById(R.id.tvDescription)).setText(item.get("description"));
        return vi;
    }

    /**
     * Reads the list directly, so an out-of-range position throws IndexOutOfBoundsException.
     */
    public HashMap<String, String> getItemData(int position) {
        return data.get(position);
    }
}
