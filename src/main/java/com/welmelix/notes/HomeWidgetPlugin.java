/*
 * Exposes two calls to the web layer through Capacitor. update stores a JSON array of notes in the
 * preferences file that WelmelixWidgetProvider reads, then redraws every placed widget.
 * consumeChanges hands back and empties the completion toggles that the widget has queued there.
 * The change queue is guarded by the lock on WelmelixWidgetProvider.class.
 */
package com.welmelix.notes;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "HomeWidget")
public class HomeWidgetPlugin extends Plugin {
    @PluginMethod
    public void update(PluginCall call) {
        // A missing notes argument becomes an empty array, which clears the widget list.
        String notes = call.getString("notes", "[]");
        try {
            // The array is parsed only to reject malformed JSON; the raw string is what gets
            // stored.
            new JSONArray(notes);
        } catch (Exception error) {
            call.reject("Invalid widget data");
            return;
        }

        getContext()
            .getSharedPreferences(WelmelixWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(WelmelixWidgetProvider.NOTES_KEY, notes)
            .apply();
        // This runs after the write, because apply() updates the in-memory preferences at once, so
        // the redraw reads the new snapshot.
        WelmelixWidgetProvider.updateAllWidgets(getContext());
        call.resolve();
    }

    @PluginMethod
    public void consumeChanges(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(WelmelixWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
        // The widget queues its changes under the same lock, so none lands between the read and the clear.
        synchronized (WelmelixWidgetProvider.class) {
            JSONArray changes;
            try {
                changes = new JSONArray(preferences.getString(WelmelixWidgetProvider.CHANGES_KEY, "[]"));
            } catch (Exception error) {
                changes = new JSONArray();
            }

            // Legacy completions come first, followed by the queued changes.
            JSONArray allChanges = new JSONArray();
            try {
                // Each legacy entry is a bare note id and becomes a change marked completed; for
                // example ["n1"] becomes {noteId: n1, completed: true}. If this array does not
                // parse, no legacy entries are added.
                JSONArray completions = new JSONArray(preferences.getString(WelmelixWidgetProvider.LEGACY_COMPLETIONS_KEY, "[]"));
                for (int index = 0; index < completions.length(); index += 1) {
                    JSObject change = new JSObject();
                    change.put("noteId", completions.optString(index));
                    change.put("completed", true);
                    allChanges.put(change);
                }
            } catch (Exception ignored) {
            }
            for (int index = 0; index < changes.length(); index += 1) {
                Object change = changes.opt(index);
                if (change != null) {
                    allChanges.put(change);
                }
            }

            // Both keys are removed inside the lock, after they are copied, so two calls never
            // return the same change.
            preferences.edit()
                .remove(WelmelixWidgetProvider.CHANGES_KEY)
                .remove(WelmelixWidgetProvider.LEGACY_COMPLETIONS_KEY)
                .apply();

            JSObject result = new JSObject();
            result.put("changes", allChanges);
            call.resolve(result);
        }
    }
}
