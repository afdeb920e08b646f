/*
 * Shows dialogs through AlertHelper.showAlert and checks their texts, which buttons are visible,
 * and the value each button leaves in NativeShadows.calls. show runs Game.idle before taking the
 * latest dialog from ShadowAlertDialog.
 */
package com.solrarel.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.solrarel.Game;
import com.solrarel.NativeShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {
    /**
     * Every test passes 1 as the last argument; only the four texts vary.
     */
    private static AlertDialog show(String title, String msg, String cancel, String ok) {
        new AlertHelper().showAlert(title, msg, cancel, ok, 1);
        Game.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okReportsOneBesideCancelAndCancelReportsZero() {
        Game.launch();
        AlertDialog dialog = show("Quit", "Leave the run?", "Cancel", "OK");
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Leave the run?", shadowOf(dialog).getMessage());
        // Back does not dismiss the dialog, so it can only be closed with a button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With both buttons present, OK reports 1 and Cancel reports 0, listed in click order.
        show("Quit", "Leave the run?", "Cancel", "OK").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertEquals(Arrays.asList("AlertHelper.b(1)", "AlertHelper.b(0)"), NativeShadows.calls);
    }

    @Test
    public void aLoneOkReportsZeroAndEmptyTextsAreLeftOut() {
        Game.launch();
        // Empty title, message and cancel texts hide the message view and the negative button. A
        // lone OK then reports 0, not 1.
        AlertDialog dialog = show("", "", "", "OK");
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.findViewById(android.R.id.message).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertEquals(Arrays.asList("AlertHelper.b(0)"), NativeShadows.calls);
    }
}
