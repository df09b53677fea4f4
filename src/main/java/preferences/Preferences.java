/*
 * Stores two values in a private SharedPreferences file: a reward date string and a flag for
 * whether the showcase was displayed. The getters fall back to "" and false when nothing has been
 * saved yet. Each setter opens its own editor and commits immediately.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public Preferences(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.pririlia.wazeweather.preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    private SharedPreferences getSettings() {
        return preferences;
    }

    private SharedPreferences.Editor getEditor() {
        return editor;
    }

    public String getRewardedDate() {
        return getSettings().getString("rewarded_date", "");
    }

    public boolean getShowCaseDisplayed() {
        return getSettings().getBoolean("showcase_displayed", false);
    }

    public void setRewardedDate(String date) {
        // commit writes synchronously and blocks the calling thread until the value is saved.
        getSettings().edit().putString("rewarded_date", date).commit();
    }

    public void setShowCaseDisplayed(boolean value) {
        getSettings().edit().putBoolean("showcase_displayed", value).commit();
    }
}
