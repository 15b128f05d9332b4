/*
 * Exercises the widget provider, its RemoteViewsService factory and the tap broadcasts against the
 * Robolectric application, through the same preferences file the provider uses. Notes are stored
 * there as a JSON string. Calling onDataSetChanged makes the factory reload them, and rows are
 * checked by applying the factory's RemoteViews into real views. A row's taps are fill-in intents
 * that a launcher would merge, so ShadowRowViews records them and a test hands one straight to the
 * provider's onReceive.
 */
package com.welmelix.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The widget, its rows, and the taps on them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WelmelixWidgetTest.ShadowRowViews.class)
public class WelmelixWidgetTest {
    /** Keeps a row's fill-in intents, which a launcher would merge into the list's template. */
    @Implements(RemoteViews.class)
    public static class ShadowRowViews {
        /**
         * One map per RemoteViews instance, keyed by view id; a second fill-in for the same view
         * replaces the first.
         */
        final Map<Integer, Intent> fillIns = new HashMap<>();

        @Implementation
        protected void setOnClickFillInIntent(int viewId, Intent fillIn) {
            // Only records the intent: under this shadow the framework method does not run.
            fillIns.put(viewId, fillIn);
        }
    }

    private Application context;
    private SharedPreferences preferences;
    private RemoteViewsService.RemoteViewsFactory factory;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences(WelmelixWidgetProvider.PREFS_NAME, Context.MODE_PRIVATE);
        // One factory per test, built from the service with an empty intent; storeNotes reloads it
        // after each write.
        factory = Robolectric.setupService(WelmelixWidgetService.class).onGetViewFactory(new Intent());
    }

    private void storeNotes(String notes) {
        preferences.edit().putString(WelmelixWidgetProvider.NOTES_KEY, notes).commit();
        // Reloads the factory so that the rows reflect the string just committed.
        factory.onDataSetChanged();
    }

    private View row(int position) {
        // Inflates the row under a fresh parent so its text, icon and content description can be
        // read.
        return factory.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private Intent fillIn(int position, int viewId) {
        // The fill-ins are read from the shadow of the RemoteViews returned by this particular
        // getViewAt call.
        ShadowRowViews row = Shadow.extract(factory.getViewAt(position));
        return row.fillIns.get(viewId);
    }

    private void assertRow(int position, String title, String subtitle, int icon, int description) {
        View row = row(position);
        assertEquals(title, ((TextView) row.findViewById(R.id.widget_item_title)).getText().toString());
        assertEquals(subtitle, ((TextView) row.findViewById(R.id.widget_item_subtitle)).getText().toString());
        assertEquals(icon, icon(row));
        assertEquals(context.getString(description), row.findViewById(R.id.widget_item_complete).getContentDescription());
    }

    private int icon(View row) {
        // Identifies the icon by the resource id Robolectric records for the drawable.
        return shadowOf(((ImageView) row.findViewById(R.id.widget_item_complete)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void placedWidgetBindsItsListAndOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(WelmelixWidgetProvider.class, R.layout.welmelix_widget);
        // The provider's last RemoteViews, applied under an AppWidgetHostView as a launcher applies them:
        // only there does the list take its remote adapter.
        Map<Integer, Object> placed = ReflectionHelpers.getField(widgets, "widgetInfos");
        // widgetInfos and lastRemoteViews are private fields of the shadow and of its per-widget
        // record, so they are read by reflection.
        RemoteViews views = ReflectionHelpers.getField(placed.get(widgetId), "lastRemoteViews");
        View widget = views.apply(context, new AppWidgetHostView(context));

        AbsListView list = widget.findViewById(R.id.widget_list);
        RemoteViewsAdapter adapter = ReflectionHelpers.getField(list, "mRemoteAdapter");
        Intent service = adapter.getRemoteViewsServiceIntent();
        assertEquals(WelmelixWidgetService.class.getName(), service.getComponent().getClassName());
        assertEquals("welmelix://widget/" + widgetId, service.getDataString());
        assertEquals(R.id.widget_empty, list.getEmptyView().getId());

        // A click on the widget itself opens the home URI, and the add button opens the new-note
        // URI in MainActivity.
        widget.performClick();
        assertEquals("welmelix://home", shadowOf(context).getNextStartedActivity().getDataString());
        widget.findViewById(R.id.widget_add).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("welmelix://new", started.getDataString());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rowsShowEachStoredNote() {
        // The second note has only an id, so its row shows the default title and subtitle and the
        // unchecked icon; item ids are the note id's hashCode.
        storeNotes("[{\"id\":\"a\",\"title\":\"Shopping\",\"subtitle\":\"Today\",\"completed\":true},{\"id\":\"b\"}]");
        assertEquals(2, factory.getCount());

        assertRow(0, "Shopping", "Today", R.drawable.ic_widget_complete_checked, R.string.widget_mark_incomplete);
        assertRow(1, "无标题便签", "便签", R.drawable.ic_widget_complete, R.string.widget_mark_complete);
        assertEquals("b".hashCode(), factory.getItemId(1));
    }

    @Test
    public void rowsSkipWhatIsNotANote() {
        // 7 is not an object and the second entry has no id. Position 0 gives a null row and id 0,
        // while position 1's id equals "1".hashCode(), the position written as a string.
        storeNotes("[7,{\"title\":\"No id\"}]");
        assertNull(factory.getViewAt(0));
        assertEquals(0, factory.getItemId(0));
        assertEquals("1".hashCode(), factory.getItemId(1));

        // A string that is not a JSON list gives zero rows.
        storeNotes("{not a list");
        assertEquals(0, factory.getCount());
    }

    @Test
    public void openTapStartsTheNoteAndAnEmptyIdNothing() {
        // The id "a b" is percent-encoded in the note URI as a%20b. The second note has no id, so
        // both of its taps start nothing and queue no change.
        storeNotes("[{\"id\":\"a b\"},{\"title\":\"No id\"}]");
        new WelmelixWidgetProvider().onReceive(context, fillIn(0, R.id.widget_item_root));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("welmelix://note/a%20b", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());

        new WelmelixWidgetProvider().onReceive(context, fillIn(1, R.id.widget_item_root));
        new WelmelixWidgetProvider().onReceive(context, fillIn(1, R.id.widget_item_complete));
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(preferences.getString(WelmelixWidgetProvider.CHANGES_KEY, null));
    }

    @Test
    public void checkTapQueuesOneChangePerNoteAndPatchesTheRows() {
        storeNotes("[{\"id\":\"a\"},{\"id\":\"b\"}]");
        WelmelixWidgetProvider provider = new WelmelixWidgetProvider();
        provider.onReceive(context, fillIn(0, R.id.widget_item_complete));
        provider.onReceive(context, fillIn(1, R.id.widget_item_complete));
        // The first row's icon changes only after this reload, which reads the notes as the tap
        // rewrote them.
        factory.onDataSetChanged();
        assertEquals(R.drawable.ic_widget_complete_checked, icon(row(0)));

        // Checking a again removes its earlier entry and appends the new one after b, so the queue
        // holds one change per note, with the latest state.
        provider.onReceive(context, fillIn(0, R.id.widget_item_complete));
        factory.onDataSetChanged();
        assertEquals(R.drawable.ic_widget_complete, icon(row(0)));
        assertEquals(
            "[{\"noteId\":\"b\",\"completed\":true},{\"noteId\":\"a\",\"completed\":false}]",
            preferences.getString(WelmelixWidgetProvider.CHANGES_KEY, null)
        );
    }

    @Test
    public void checkTapWithoutCompletedMarksTheNoteComplete() {
        storeNotes("[{\"id\":\"a\"}]");
        // A toggle intent carrying only the note id, with no completed extra, marks the note
        // complete both in the stored note and in the change queue.
        new WelmelixWidgetProvider().onReceive(context, new Intent(WelmelixWidgetProvider.ACTION_TOGGLE)
            .putExtra(WelmelixWidgetProvider.EXTRA_NOTE_ID, "a"));
        assertEquals("[{\"id\":\"a\",\"completed\":true}]", preferences.getString(WelmelixWidgetProvider.NOTES_KEY, null));
        assertEquals("[{\"noteId\":\"a\",\"completed\":true}]", preferences.getString(WelmelixWidgetProvider.CHANGES_KEY, null));
    }
}
