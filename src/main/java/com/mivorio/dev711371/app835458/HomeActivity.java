/*
 * Builds the home list each time the screen starts: one title per entry of the class-name array,
 * in the same order, so a tapped row's position indexes straight back into that array to pick the
 * screen to start.
 */
package com.mivorio.dev711371.app835458;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The home screen: lists the screens of R.array.activity_000_classes, each under its
 * <SimpleName>_activity_title, and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String[] names = getParentClassNamesArray();
        String[] titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Titles are fetched by index rather than by class name, so titles[i] must stay
            // aligned with names[i] for a tap to open the right screen.
            titles[i] = ActivityIntents.getAppName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            startActivity(ActivityIntents.createIntent(this, Class.forName(getParentClassNamesArray()[position])));
        } catch (ClassNotFoundException e) {
            // A class name in the array with no matching class shows the exception message as a
            // toast instead of ending the screen.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
