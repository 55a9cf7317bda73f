/*
 * Manages the app's dynamic launcher shortcuts through ShortcutManager and records which shortcut
 * was last triggered. addQuickAction parses a JSON object into a shortcut whose intent targets
 * QuickActionActivity and carries the id, user info and icon type as extras. getAllQuickActions
 * reads those extras back to rebuild the same JSON shape as an array. The static shortcut helpers
 * do nothing below API 25 (N_MR1). triggerQuickAction stores the id in static state readable
 * through getLastPerformedQuickActionId and forwards it to the callback registered on that
 * instance, if any.
 */
package com.valnevo.quick.actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickActions {

    /**
     * Created lazily by the first getInstance call and then reused, so the callback set on it
     * stays in place for later triggers.
     */
    private static QuickActions instance = null;

    /**
     * Static, so it is shared by every instance; set by triggerQuickAction and cleared only by
     * resetLastPerformedQuickActionId, so a reader that does not reset it will see the same id
     * again.
     */
    private static String lastPerformedActionId;

    public static boolean isAppOpened = false;

    public static QuickActions getInstance() {
        if (instance == null) {
            instance = new QuickActions();
        }
        return instance;
    }

    public static void setIsAppOpened(boolean appOpened) {
        isAppOpened = appOpened;
    }

    /**
     * Holds at most one callback: a later setQuickActionCallback replaces the earlier one, and
     * null stops forwarding in triggerQuickAction.
     */
    private QuickActionCallback quickActionCallback;

    public void setQuickActionCallback(QuickActionCallback callback) {
        this.quickActionCallback = callback;
    }

    public interface QuickActionCallback{
        void onQuickActionReceived(String actionId);
    }
    /**
     * Returns true below API 25 without creating anything, so true means "not failed" rather than
     * "added". id and title are required, and a missing one throws JSONException and gives false;
     * userInfo, iconType and subTitle default to empty strings. Example:
     * {"id":"s1","title":"Find","iconType":"Search"} creates shortcut s1 with the search icon, no
     * long label and empty user info.
     */
    public static boolean addQuickAction(Context context, String jsonAction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return true;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonAction);
            String actionId = jsonObject.getString("id");
            String title = jsonObject.getString("title");
            String userInfo = jsonObject.optString("userInfo", "");
            String iconType = jsonObject.optString("iconType", "");
            String subTitle = jsonObject.optString("subTitle", "");

            // A null manager makes the call fail with false instead of throwing.
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return false;
            }

            // These extra keys are the ones getAllQuickActions reads back, so the names must stay
            // the same in both methods.
            Intent intent = new Intent(context, QuickActionActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("quick_action_id", actionId);
            intent.putExtra("quick_action_user_info", userInfo);
            intent.putExtra("quick_action_icon", iconType);
            // NEW_TASK lets the shortcut start the activity from the launcher; CLEAR_TOP clears
            // activities above an existing QuickActionActivity in its task instead of stacking
            // another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Icon icon = getShortcutIcon(context, iconType);

            ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, actionId)
                    .setShortLabel(title)
                    .setIntent(intent)
                    .setIcon(icon);

            // setLongLabel rejects an empty label, so it is called only for a non-empty subtitle;
            // getAllQuickActions then reports subTitle as an empty string.
            if (!subTitle.isEmpty()) {
                shortcutBuilder.setLongLabel(subTitle);
            }

            // A dynamic shortcut that already has this id is replaced by the new one rather than
            // duplicated.
            shortcutManager.addDynamicShortcuts(List.of(shortcutBuilder.build()));
            return true;

        } catch (JSONException e) {
            Log.e("QuickActions", "addQuickAction: Error parsing JSON", e);
            return false;
        }
    }

    /**
     * Matching lowercases with Locale.ROOT, so "CapturePhoto" maps to capture_photo whatever the
     * device locale; null, empty and unknown types all get the platform help icon.
     */
    private static Icon getShortcutIcon(Context context, String iconType) {
        if (iconType == null || iconType.isEmpty()) {
            return Icon.createWithResource(context, android.R.drawable.ic_menu_help);
        }

        return switch (iconType.toLowerCase(Locale.ROOT)) {
            case "add" -> Icon.createWithResource(context, R.drawable.add);
            case "alarm" -> Icon.createWithResource(context, R.drawable.alarm);
            case "audio" -> Icon.createWithResource(context, R.drawable.audio);
            case "bookmark" -> Icon.createWithResource(context, R.drawable.bookmark);
            case "capturephoto" -> Icon.createWithResource(context, R.drawable.capture_photo);
            case "capturevideo" -> Icon.createWithResource(context, R.drawable.capture_video);
            case "cloud" -> Icon.createWithResource(context, R.drawable.cloud);
            case "compose" -> Icon.createWithResource(context, R.drawable.compose);
            case "confirmation" -> Icon.createWithResource(context, R.drawable.confirmation);
            case "contact" -> Icon.createWithResource(context, R.drawable.contact);
            case "date" -> Icon.createWithResource(context, R.drawable.date);
            case "favorite" -> Icon.createWithResource(context, R.drawable.favorite);
            case "home" -> Icon.createWithResource(context, R.drawable.home);
            case "invitation" -> Icon.createWithResource(context, R.drawable.invitation);
            case "location" -> Icon.createWithResource(context, R.drawable.location);
            case "love" -> Icon.createWithResource(context, R.drawable.love);
            case "mail" -> Icon.createWithResource(context, R.drawable.mail);
            case "marklocation" -> Icon.createWithResource(context, R.drawable.mark_location);
            case "message" -> Icon.createWithResource(context, R.drawable.message);
            case "pause" -> Icon.createWithResource(context, R.drawable.pause);
            case "play" -> Icon.createWithResource(context, R.drawable.play);
            case "prohibit" -> Icon.createWithResource(context, R.drawable.prohibit);
            case "search" -> Icon.createWithResource(context, R.drawable.search);
            case "share" -> Icon.createWithResource(context, R.drawable.share);
            case "shuffle" -> Icon.createWithResource(context, R.drawable.shuffle);
            case "task" -> Icon.createWithResource(context, R.drawable.task);
            case "taskcompleted" -> Icon.createWithResource(context, R.drawable.task_completed);
            case "time" -> Icon.createWithResource(context, R.drawable.time);
            case "update" -> Icon.createWithResource(context, R.drawable.update);
            default -> Icon.createWithResource(context, android.R.drawable.ic_menu_help);
        };
    }


    /**
     * Returns "[]" below API 25, when there is no manager, or when there are no dynamic shortcuts.
     * Each entry has id, title, subTitle, userInfo and iconType. A shortcut whose serialization
     * throws is skipped after logging, and the remaining ones are still returned.
     */
    public static String getAllQuickActions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return "[]";
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || shortcutManager.getDynamicShortcuts().isEmpty()) {
            return "[]";
        }

        JSONArray jsonArray = new JSONArray();

        for (ShortcutInfo shortcutInfo : shortcutManager.getDynamicShortcuts()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", shortcutInfo.getId());
                jsonObject.put("title", shortcutInfo.getShortLabel());
                jsonObject.put("subTitle", shortcutInfo.getLongLabel() != null ? shortcutInfo.getLongLabel() : "");

                Intent intent = shortcutInfo.getIntent();
                // Shortcuts made by addQuickAction always carry both the user-info and icon
                // extras, so this single check covers both; other shortcuts get empty strings for
                // them.
                if (intent != null && intent.hasExtra("quick_action_user_info")) {
                    jsonObject.put("userInfo", intent.getStringExtra("quick_action_user_info"));
                    jsonObject.put("iconType", intent.getStringExtra("quick_action_icon"));
                } else {
                    jsonObject.put("userInfo", "");
                    jsonObject.put("iconType", "");
                }

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log.e("QuickActions", "getAllQuickActions: Error serializing JSON", e);
            }
        }

        return jsonArray.toString();
    }

    /**
     * Returns true below API 25, and true after removal whether or not a shortcut with this id
     * existed; only a missing manager gives false.
     */
    public static boolean removeQuickAction(Context context, String actionId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return true;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return false;
        }

        shortcutManager.removeDynamicShortcuts(List.of(actionId));
        return true;
    }

    /**
     * Affects only dynamic shortcuts and does nothing below API 25 or when no manager is
     * available.
     */
    public static void removeAllQuickActions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * Null until a quick action is triggered, and again after a reset.
     */
    public static String getLastPerformedQuickActionId() {
        return lastPerformedActionId;
    }

    public static void resetLastPerformedQuickActionId() {
        lastPerformedActionId = null;
    }

    /**
     * The id is stored before the callback runs, so the callback can already read it through
     * getLastPerformedQuickActionId; with no callback set, the id is still kept for later reads.
     */
    public void triggerQuickAction(String actionId) {
        lastPerformedActionId = actionId;
        if (quickActionCallback != null) {
            quickActionCallback.onQuickActionReceived(actionId);
        }
    }
}
