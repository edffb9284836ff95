/*
 * Checks the first screen a user sees without saved state: the key prompt and its layout, the key
 * check against a licence server that always refuses, and the buy link.
 */
package com.valratix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.util.List;

import org.junit.Test;

import app.installer.ShimmerBackgroundView;

/** J1 to J3: the key prompt, the licence check and the buy link. */
public class KeyPromptTest extends InstallerTestBase {

    @Test
    public void firstLaunchShowsTheKeyPrompt() throws Exception {
        launch();
        assertEquals("com.valratix.installer", activity.getPackageName());
        assertEquals("Install Premium", text(activity.titleView));
        assertEquals(View.VISIBLE, activity.keyInput.getVisibility());
        assertEquals("INSTALL", text(activity.primaryButton));
        assertEquals(View.VISIBLE, activity.primaryButton.getVisibility());
        assertEquals(View.GONE, activity.secondaryButton.getVisibility());
        assertEquals("No license key yet? Buy Premium on our website.", text(activity.buyLinkView));
        assertEquals(View.VISIBLE, activity.buyLinkView.getVisibility());
        // The content root's first child is expected to be the shimmer background drawn behind
        // everything else.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root.getChildAt(0) instanceof ShimmerBackgroundView);
        // System bars of 70 pixels at the top and 40 at the bottom are added to the 24 dp base
        // padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 70, 0, 40)).build());
        assertEquals(70 + activity.dp(24), activity.contentLayout.getPaddingTop());
        assertEquals(40 + activity.dp(24), activity.contentLayout.getPaddingBottom());
    }

    @Test
    public void licenceKeyIsCheckedAndRefused() throws Exception {
        launch();
        // An empty key is refused on the device, before any request is sent.
        activity.primaryButton.performClick();
        assertEquals("Please enter your license key.", text(activity.messageView));
        assertTrue(vendor.licenseForms.isEmpty());

        // The key is trimmed and upper-cased before sending, so the one posted form carries
        // ABCD-1234 and the platform.
        activity.keyInput.setText("  abcd-1234 ");
        activity.primaryButton.performClick();
        assertEquals("Checking your license key…", text(activity.messageView));
        waitForTitle("Install Premium");
        assertEquals("That license key cannot install Premium. Check it against your purchase email and try again.",
                text(activity.messageView));
        assertEquals(List.of("license_key=ABCD-1234&platform=android"), vendor.licenseForms);
        // A refusal leaves nothing saved and no resume state.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(null, activity.resumeState);
    }

    @Test
    public void buyLinkOpensThePricingPage() throws Exception {
        launch();
        activity.buyLinkView.performClick();
        // The buy link opens the pricing page through a plain view intent.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/app#pricing", opened.getDataString());
    }
}
