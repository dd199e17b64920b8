/*
 * Subclasses supply only the date format; bind reads the title, description, summary and pubdate
 * columns by name, so a cursor missing any of them makes getColumnIndexOrThrow throw.
 */
package com.mivorio.dev711371.app835458;

import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * Fills a feed row (@id/title, @id/description, @id/date) from the items cursor, moved to the row.
 * Stateless. The description is the item's description, else its summary, as plain text.
 */
public abstract class ItemBindingUtils {

    public void bind(View row, Cursor cursor) {
        ((TextView) row.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // The shown text is stripped of HTML by Html.fromHtml and trimmed; a null left after the
        // summary fallback shows as an empty string.
        String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        // An empty description counts as missing too, so the summary is used in its place.
        if (description == null || description.isEmpty()) {
            description = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        }
        ((TextView) row.findViewById(R.id.description)).setText(
                description == null ? "" : Html.fromHtml(description).toString().trim());
        // A pubdate that DateParser returns null for leaves the date field empty without calling
        // formatDate.
        Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        ((TextView) row.findViewById(R.id.date)).setText(date == null ? "" : formatDate(date));
    }

    /** The item's date as the row shows it. */
    protected abstract String formatDate(Date date);
}
