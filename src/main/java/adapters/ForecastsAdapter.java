/*
 * Binds forecast rows, each a map of strings, to forecast_row views and filters them by a
 * case-insensitive substring match on the "port_name" value. The constructor stores one list as
 * both the full data and the visible list. getCount, getView and getItemData read only the visible
 * list. ItemFilter builds a new visible list from the full data and swaps it in when publishing,
 * then tells the attached view to refresh.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlia.wazeweather.R;

import helpers.WeatherStatus;

import java.util.ArrayList;
import java.util.HashMap;

public class ForecastsAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    /**
     * Static, so each constructor call replaces the inflater that every instance of this adapter
     * uses.
     */
    private static LayoutInflater inflater=null;
    private ArrayList<HashMap<String, String>> data;
    private ArrayList<HashMap<String, String>> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public ForecastsAdapter(Activity a, ArrayList<HashMap<String, String>> list) {
        this.activity=a;
        this.data=list;
        // Both fields point at the same list until the first filter runs, so every row shows at
        // first.
        this.filteredData = list;

        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row; callers that need the map use getItemData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A recycled row view is reused as is, so only a null convertView inflates a new one;
        // every field below is rebound either way.
        if (vi == null)
            vi = inflater.inflate(R.layout.forecast_row, null);

        TextView tvDate = (TextView) vi.findViewById(R.id.tvDate);
        TextView tvLow = (TextView) vi.findViewById(R.id.tvLow);
        TextView tvHigh = (TextView) vi.findViewById(R.id.tvHigh);
        TextView tvDescription = (TextView) vi.findViewById(R.id.tvDescription);
        ImageView ivWeatherCode = (ImageView) vi.findViewById(R.id.ivWeatherCode);

        // Keys read here are "code", "date", "low", "high" and "text"; a missing key yields null
        // from the map.
        HashMap<String, String> item = filteredData.get(position);

        ivWeatherCode.setImageResource(WeatherStatus.getStatusImage(item.get("code"), vi.getContext()));

        tvDate.setText(item.get("date"));
        tvLow.setText("Min: " + item.get("low"));
        tvHigh.setText("Max: " + item.get("high"));
        tvDescription.setText(item.get("text"));
        return vi;
    }

    public HashMap<String, String> getItemData(int position) {
        // The returned map is the shared row, so edits change the adapter's data.
        return filteredData.get(position);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes the match case-insensitive: "Bar" keeps a row whose
            // port_name is "barcelona". An empty constraint keeps every row, because contains("")
            // is true.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always scans the full data, not the current visible list, so a shorter query can
            // bring rows back; every row is expected to carry a port_name value.
            final int count = data.size();
            final ArrayList<HashMap<String, String>> list = new ArrayList<>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                filterableString = data.get(i).get("port_name");
                if (filterableString.toLowerCase().contains(filterString)) {
                    list.add(data.get(i));
                }
            }

            results.values = list;
            results.count = list.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list with the new one built in performFiltering; the full data
            // list is never changed by filtering.
            filteredData = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }

    }

}
