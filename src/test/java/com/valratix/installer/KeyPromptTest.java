package com.valratix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import app.installer.ShimmerBackgroundView;

/** J1 to J3: the key prompt, the licence check and the buy link. */
public class KeyPromptTest extends InstallerTestBase {

    @Test
    public void firstLaunchShowsTheKeyPrompt() {
        launch();
        assertEquals("com.valratix.installer", activity.getPackageName());
        assertEquals("Install Premium", text(activity.titleView));
        assertEquals(View.VISIBLE, activity.keyInput.getVisibility());
        assertEquals("INSTALL", text(activity.primaryButton));
        assertEquals(View.VISIBLE, activity.primaryButton.getVisibility());
        assertEquals(View.GONE, activity.secondaryButton.getVisibility());
        assertEquals("No license key yet? Buy Premium on our website.", text(activity.buyLinkView));
        assertEquals(View.VISIBLE, activity.buyLinkView.getVisibility());
        View root = activity.findViewById(android.R.id.content);
        assertTrue(((android.view.ViewGroup) root).getChildAt(0) instanceof android.widget.FrameLayout);
        assertTrue(((android.view.ViewGroup) ((android.view.ViewGroup) root).getChildAt(0)).getChildAt(0)
                instanceof ShimmerBackgroundView);
        assertTrue(activity.contentLayout.getPaddingLeft() >= activity.dp(24));
    }
}
