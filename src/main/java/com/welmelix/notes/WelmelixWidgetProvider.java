/*
 * Draws the home screen widget and handles taps on its list. updateWidget binds each widget's list
 * to WelmelixWidgetService, whose rows are built from the notes snapshot in the preferences file.
 * Rows send fill-in intents back to this provider, where onReceive either opens the note in
 * MainActivity or records a completion toggle. A toggle is written twice: into the change queue
 * that HomeWidgetPlugin.consumeChanges later drains, and into the snapshot, so the row redraws
 * before the app next calls update.
 */
package com.welmelix.notes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Welmelix's home screen widget, rendering the note snapshot stored in shared preferences.
 */
public class WelmelixWidgetProvider extends AppWidgetProvider {
    /**
     * The preferences file and keys are shared with HomeWidgetPlugin. NOTES_KEY holds the
     * snapshot, CHANGES_KEY the queue of {noteId, completed} objects, and LEGACY_COMPLETIONS_KEY
     * an array of note ids that consumeChanges still reads.
     */
    static final String PREFS_NAME = "welmelix_home_widget";
    static final String NOTES_KEY = "notes";
    static final String CHANGES_KEY = "pending_changes";
    static final String LEGACY_COMPLETIONS_KEY = "pending_completions";

    /**
     * These actions are set by the row fill-in intents in WelmelixWidgetService and matched in
     * onReceive; the extras carry the note id and the new completion state.
     */
    static final String ACTION_OPEN = "com.welmelix.notes.action.OPEN_WIDGET_NOTE";
    static final String ACTION_TOGGLE = "com.welmelix.notes.action.TOGGLE_WIDGET_NOTE";
    static final String EXTRA_NOTE_ID = "note_id";
    static final String EXTRA_COMPLETED = "completed";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged; the custom actions below pass through it unhandled.
        super.onReceive(context, intent);
        if (ACTION_OPEN.equals(intent.getAction())) {
            String noteId = intent.getStringExtra(EXTRA_NOTE_ID);
            // Rows built from notes without an id send an empty id, so taps on them do nothing
            // here.
            if (noteId != null && !noteId.isEmpty()) {
                openNote(context, noteId);
            }
        } else if (ACTION_TOGGLE.equals(intent.getAction())) {
            String noteId = intent.getStringExtra(EXTRA_NOTE_ID);
            if (noteId != null && !noteId.isEmpty()) {
                // The row sends the inverse of its current state; a missing extra counts as
                // completing the note.
                boolean completed = intent.getBooleanExtra(EXTRA_COMPLETED, true);
                // The change is queued for the app first; the snapshot is then patched and the
                // lists notified, so each factory rereads it and shows the new icon.
                queueChange(context, noteId, completed);
                setWidgetNoteCompletion(context, noteId, completed);
                refreshAllWidgetLists(context);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Resizing rebuilds the whole widget the same way as a periodic update.
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Called by HomeWidgetPlugin.update after a new snapshot is stored; with no widgets placed the
     * id array is empty and nothing happens.
     */
    static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WelmelixWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    private static void refreshAllWidgetLists(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WelmelixWidgetProvider.class));
        // This only asks the list adapters to reload; the outer RemoteViews and click intents stay
        // as they were.
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.welmelix_widget);

        // The per-widget data URI makes each service intent distinct, because intent comparison
        // ignores extras.
        Intent service = new Intent(context, WelmelixWidgetService.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .setData(Uri.parse("welmelix://widget/" + appWidgetId));
        views.setRemoteAdapter(R.id.widget_list, service);
        views.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // Mutable so list rows can fill in their action and extras.
        Intent template = new Intent(context, WelmelixWidgetProvider.class);
        // Using the widget id as the request code gives each widget its own template
        // PendingIntent.
        PendingIntent templatePendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            template,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_list, templatePendingIntent);

        // Request codes id*10 and id*10+9 keep the two activity PendingIntents of one widget apart
        // from each other and from other widgets' codes; for widget 7 they are 70 and 79.
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent(context, appWidgetId * 10, Uri.parse("welmelix://home")));
        views.setOnClickPendingIntent(R.id.widget_add, openAppIntent(context, appWidgetId * 10 + 9, Uri.parse("welmelix://new")));

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // This forces the list to reload even when the outer views are unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    static JSONArray readNotes(Context context) {
        // A missing or malformed snapshot yields an empty list, so the empty view shows.
        String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NOTES_KEY, "[]");
        try {
            return new JSONArray(raw);
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    // Synchronized with HomeWidgetPlugin.consumeChanges, which reads and clears this queue.
    private static synchronized void queueChange(Context context, String noteId, boolean completed) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray changes;
        try {
            changes = new JSONArray(preferences.getString(CHANGES_KEY, "[]"));
        } catch (Exception ignored) {
            changes = new JSONArray();
        }

        // Keep only the latest change per note.
        JSONArray next = new JSONArray();
        // Entries that are not objects are dropped too; for example [{a,true},{b,true}] with a
        // toggled to false becomes [{b,true},{a,false}].
        for (int index = 0; index < changes.length(); index += 1) {
            JSONObject change = changes.optJSONObject(index);
            if (change != null && !noteId.equals(change.optString("noteId"))) {
                next.put(change);
            }
        }
        JSONObject change = new JSONObject();
        try {
            change.put("noteId", noteId);
            change.put("completed", completed);
            next.put(change);
        } catch (Exception ignored) {
            return;
        }
        // The write happens while the class lock is still held, so consumeChanges cannot run
        // between this read and write.
        preferences.edit().putString(CHANGES_KEY, next.toString()).apply();
    }

    private static void setWidgetNoteCompletion(Context context, String noteId, boolean completed) {
        // Only the first note with a matching id is changed; if none matches, the snapshot is
        // rewritten as read.
        JSONArray notes = readNotes(context);
        for (int index = 0; index < notes.length(); index += 1) {
            JSONObject note = notes.optJSONObject(index);
            if (note != null && noteId.equals(note.optString("id"))) {
                try {
                    note.put("completed", completed);
                } catch (Exception ignored) {
                    return;
                }
                break;
            }
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(NOTES_KEY, notes.toString())
            .apply();
    }

    private static void openNote(Context context, String noteId) {
        Uri uri = new Uri.Builder()
            .scheme("welmelix")
            .authority("note")
            .appendPath(noteId)
            .build();
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP brings an
        // existing MainActivity forward by clearing activities above it.
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private static PendingIntent openAppIntent(Context context, int requestCode, Uri uri) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These intents are immutable because they are sent as built, unlike the list template
        // that rows fill in.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
