/*
 * Shows one row per class name from getParentClassNamesArray, labelled by the entry at the same
 * index of R.array.activity_000_titles, and opens the class of the tapped row.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The first screen ("activity 000"): lists the screens of R.array.activity_000_classes by title
 * and opens the one tapped.
 */
public class LauncherActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        final String[] classes = getParentClassNamesArray();
        // The titles array must be at least as long as the class list, because the row count comes
        // from classes while each row reads titles[position].
        final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around
                // the inflated row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_000_row, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the row is tapped rather than captured at bind
                        // time, so it names the row as it stands at that moment.
                        open(classes[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return classes.length;
            }
        });
    }

    void open(String className) {
        // This one class name goes to its own runIntent instead of being started as an activity.
        // Every other name is started by class name within this app's package.
        if (className.equals(Googleplay_1605041843_9991f57b0c.class.getName())) {
            new Googleplay_1605041843_9991f57b0c().runIntent(this);
            return;
        }
        startActivity(new Intent().setClassName(this, className));
    }
}
