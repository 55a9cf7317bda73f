/*
 * Tests QuickActions, which turns JSON descriptions into dynamic launcher shortcuts that can be
 * listed as a JSON array and removed. Tapping a shortcut starts QuickActionActivity with the
 * shortcut's intent. The activity reports the id to the registered callback, stores it as the last
 * performed id and finishes. It starts the game activity, with id, user info and icon as extras,
 * only while the app is not marked open. tearDown resets both static values.
 */
package com.valnevo.quick.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.robolectric.RuntimeEnvironment;

import com.zenrevia.mansion.unity.MTGoogleUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
    /**
     * A complete shortcut: id, title, subtitle, icon type and user info.
     */
    private static final String DAILY =
            "{\"id\":\"daily\",\"title\":\"Daily reward\",\"subTitle\":\"Claim it\",\"iconType\":\"CapturePhoto\",\"userInfo\":\"u1\"}";

    private Application app;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuickActions.getInstance().setQuickActionCallback(received::add);
    }

    @After
    public void tearDown() {
        QuickActions.setIsAppOpened(false);
        QuickActions.resetLastPerformedQuickActionId();
    }

    private ShortcutInfo onlyShortcut() {
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        return shortcuts.get(0);
    }

    @Test
    public void tappingAShortcutTellsTheGameAndOpensIt() {
        assertTrue(QuickActions.addQuickAction(app, DAILY));
        ShortcutInfo shortcut = onlyShortcut();
        // The iconType name picks the drawable: CapturePhoto gives capture_photo.
        assertEquals(R.drawable.capture_photo, shortcut.getIcon().getResId());

        // Only create() is run, so the tap is handled and finish is called within onCreate.
        QuickActionActivity tapped = Robolectric.buildActivity(QuickActionActivity.class, shortcut.getIntent()).create().get();
        assertEquals(List.of("daily"), received);
        assertEquals("daily", QuickActions.getLastPerformedQuickActionId());
        assertTrue(tapped.isFinishing());
        Intent launch = shadowOf(tapped).getNextStartedActivity();
        assertEquals(MTGoogleUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("daily", launch.getStringExtra("quick_action_id"));
        assertEquals("u1", launch.getStringExtra("quick_action_user_info"));
        assertEquals("CapturePhoto", launch.getStringExtra("quick_action_icon"));

        // With the app marked open, a second tap still finishes but starts nothing.
        QuickActions.setIsAppOpened(true);
        tapped = Robolectric.buildActivity(QuickActionActivity.class, shortcut.getIntent()).create().get();
        assertNull(shadowOf(tapped).getNextStartedActivity());
        assertTrue(tapped.isFinishing());
    }

    @Test
    public void shortcutsListAsJsonAndAreRemoved() throws Exception {
        QuickActions.addQuickAction(app, DAILY);
        JSONObject listed = new JSONArray(QuickActions.getAllQuickActions(app)).getJSONObject(0);
        JSONObject added = new JSONObject(DAILY);
        for (String key : new String[]{"id", "title", "subTitle", "iconType", "userInfo"}) {
            assertEquals(added.getString(key), listed.getString(key));
        }

        // JSON without a title, or text that is not JSON, returns false and adds nothing;
        // onlyShortcut below still finds exactly one shortcut.
        assertFalse(QuickActions.addQuickAction(app, "{\"id\":\"no-title\"}"));
        assertFalse(QuickActions.addQuickAction(app, "not json"));
        onlyShortcut();

        // Removing an existing id returns true, and the list then prints as an empty array.
        assertTrue(QuickActions.removeQuickAction(app, "daily"));
        assertEquals("[]", QuickActions.getAllQuickActions(app));
        QuickActions.addQuickAction(app, DAILY);
        // Swapping the id makes a second shortcut, so removeAllQuickActions is shown clearing more
        // than one.
        QuickActions.addQuickAction(app, DAILY.replace("daily", "weekly"));
        QuickActions.removeAllQuickActions(app);
        assertEquals("[]", QuickActions.getAllQuickActions(app));
    }
}
