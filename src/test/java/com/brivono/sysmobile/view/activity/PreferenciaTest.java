package com.brivono.sysmobile.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.testutil.Rows;
import app.ui.fragment.BluetoothPrefsFragment;
import app.ui.fragment.GeneralPreferenceFragment;
import app.ui.fragment.NetworkPreferenceFragment;
import app.ui.fragment.SettingsFragment;
import app.ui.fragment.SettingsScreens;

import com.brivono.sysmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenciaTest {

    @Test
    public void rowsOpenTheirScreensAndBackReturnsToTheList() {
        Preferencia activity = SettingsScreens.open();
        assertTrue(SettingsScreens.shown(activity) instanceof SettingsFragment);
        assertEquals("Configurações", activity.getSupportActionBar().getTitle());

        Class<?>[] screens = {GeneralPreferenceFragment.class, NetworkPreferenceFragment.class, BluetoothPrefsFragment.class};
        String[] titles = {"Geral", "Rede", "Bluetooth"};
        // Row i of the list must open screens[i] titled titles[i], so both arrays follow the
        // list's row order. Back must restore the list and its title each time, since every row is
        // tapped from the same list.
        for (int i = 0; i < 3; i++) {
            Rows.tap(SettingsScreens.shown(activity).getView().findViewById(R.id.recycler_view), i);
            assertEquals(screens[i], SettingsScreens.shown(activity).getClass());
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
            activity.onBackPressed();
            assertTrue(SettingsScreens.shown(activity) instanceof SettingsFragment);
            assertEquals("Configurações", activity.getSupportActionBar().getTitle());
        }
    }
}
