/*
 * Covers the profile editor and the support screen. The profile tests seed the database directly,
 * open ProfileEditActivity for a user id and let Device.idle deliver the reads. They then check
 * the form fields, the writes back to user_profiles and user_profiles_public, and whether the
 * screen finished. The support test clicks the rewarded video button and checks that today's date
 * is saved in Preferences and that a new screen then shows the switcher's second child.
 */
package com.pririlia.wazeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class ProfileAndSupportTest {

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void theProfileIsLoadedFromBothRecordsAndSavedToBoth() {
        // Clears the database root so that only the records written below are loaded.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        Map<String, Object> profile = new HashMap<>();
        profile.put("fullName", "Ana Pérez");
        profile.put("nickName", "ana");
        profile.put("email", "ana@localhost");
        profile.put("phone", "555");
        // Written as an int and read back as 2L after the save, which shows that saving keeps a
        // counter the form did not edit.
        profile.put("reportsCount", 2);
        FirebaseDatabase.getInstance().getReference().child("user_profiles/u1").setValue(profile);
        // The public record gives a different nickname from the private one, so the test can tell
        // which of the two the editor shows.
        FirebaseDatabase.getInstance().getReference().child("user_profiles_public/u1/nickName").setValue("anita");

        Activity editor = Robolectric.buildActivity(ProfileEditActivity.class, new Intent().putExtra("user_id", "u1")).setup().get();
        Device.idle();
        assertEquals("Ana Pérez", field(editor, R.id.etFullName).getText().toString());
        assertEquals("555", field(editor, R.id.etMobile).getText().toString());
        // The public record has the last word on the nickname.
        assertEquals("anita", field(editor, R.id.etNickName).getText().toString());

        // Only the address and business are edited; accept must write both to the private record,
        // copy business to the public one and keep the public nickname anita.
        field(editor, R.id.etAddress).setText("Reforma 1");
        field(editor, R.id.etBusiness).setText("Panadería");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        Device.idle();
        assertEquals("Reforma 1", Device.read("user_profiles/u1/address"));
        assertEquals("Panadería", Device.read("user_profiles/u1/business"));
        assertEquals(2L, Device.read("user_profiles/u1/reportsCount"));
        assertEquals("Panadería", Device.read("user_profiles_public/u1/business"));
        assertEquals("anita", Device.read("user_profiles_public/u1/nickName"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aMissingProfileClosesTheEditor() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        // No record exists for this id, so once the load has run the editor finishes on its own.
        Activity editor = Robolectric.buildActivity(ProfileEditActivity.class, new Intent().putExtra("user_id", "nobody")).setup().get();
        Device.idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theRewardedVideoIsWatchedOnceADay() {
        Activity support = Robolectric.buildActivity(SupportUsActivity.class).setup().get();
        Device.idle();
        // The click followed by idling must complete the whole reward flow, storing the date and
        // closing the screen.
        support.findViewById(R.id.btDisplayVideo).performClick();
        Device.idle();
        // Today's date as yyyy-MM-dd, the same form getRewardedDate must return.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, new Preferences(RuntimeEnvironment.getApplication()).getRewardedDate());
        assertTrue(support.isFinishing());

        // A new screen reads the stored date and must show the switcher's child at index 1 rather
        // than the first one.
        Activity again = Robolectric.buildActivity(SupportUsActivity.class).setup().get();
        assertEquals(1, ((ViewSwitcher) again.findViewById(R.id.switcher)).getDisplayedChild());
    }
}
