/*
 * Supplies the rows of the widget list. The provider binds each widget's list to this service. The
 * factory loads the notes snapshot through WelmelixWidgetProvider.readNotes when it is created and
 * whenever the list is notified of a change, and it builds one row per array entry. Each row
 * carries fill-in intents that merge into the provider's template broadcast to open the note or
 * flip its completion.
 */
package com.welmelix.notes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelmelixWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent's widget id is not read, so every widget shows the same snapshot.
        return new WidgetFactory(getApplicationContext());
    }

    private static class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
        private final Context context;
        private JSONArray notes = new JSONArray();

        WidgetFactory(Context context) {
            this.context = context;
        }

        @Override
        public void onCreate() {
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            notes = WelmelixWidgetProvider.readNotes(context);
        }

        @Override
        public void onDestroy() {
            notes = new JSONArray();
        }

        @Override
        public int getCount() {
            return notes.length();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            JSONObject note = notes.optJSONObject(position);
            if (note == null) {
                // An array entry that is not an object produces no row.
                return null;
            }

            // The fallback title and subtitle apply when the note lacks those fields.
            String id = note.optString("id", "");
            String title = note.optString("title", "无标题便签");
            String subtitle = note.optString("subtitle", "便签");
            boolean completed = note.optBoolean("completed", false);

            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.welmelix_widget_item);
            row.setTextViewText(R.id.widget_item_title, title);
            row.setTextViewText(R.id.widget_item_subtitle, subtitle);
            row.setImageViewResource(
                R.id.widget_item_complete,
                completed ? R.drawable.ic_widget_complete_checked : R.drawable.ic_widget_complete
            );
            row.setContentDescription(R.id.widget_item_complete, context.getString(
                completed ? R.string.widget_mark_incomplete : R.string.widget_mark_complete
            ));

            Uri openUri = new Uri.Builder().scheme("welmelix").authority("note").appendPath(id).build();
            // The action, data and extra fill in the provider's template broadcast, which
            // onReceive routes to openNote.
            Intent openFill = new Intent()
                .setAction(WelmelixWidgetProvider.ACTION_OPEN)
                .setData(openUri)
                .putExtra(WelmelixWidgetProvider.EXTRA_NOTE_ID, id);
            row.setOnClickFillInIntent(R.id.widget_item_root, openFill);

            Uri toggleUri = new Uri.Builder().scheme("welmelix").authority("toggle").appendPath(id).build();
            Intent toggleFill = new Intent()
                .setAction(WelmelixWidgetProvider.ACTION_TOGGLE)
                .setData(toggleUri)
                .putExtra(WelmelixWidgetProvider.EXTRA_NOTE_ID, id)
                .putExtra(WelmelixWidgetProvider.EXTRA_COMPLETED, !completed);
            row.setOnClickFillInIntent(R.id.widget_item_complete, toggleFill);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the platform use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            JSONObject note = notes.optJSONObject(position);
            // The id's hash keeps a row's identity while notes move; entries without an id fall
            // back to their position.
            return note == null ? position : note.optString("id", String.valueOf(position)).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            // The ids this relies on come from getItemId above.
            return true;
        }
    }
}
