/*
 * Binds rows of a database cursor to chord search results, each row showing its chord_name column.
 * newView inflates the row layout, and CursorAdapter calls bindView for each row to fill the text
 * and attach a click listener. A tap builds a Chord from the row's chord_name and chord_info and
 * passes it to the listener.
 */
package com.renralin.music.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.audio.model.Chord;

import d.b_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@b_2(
        a = ""
)
public final class ChordSearchAdapter extends CursorAdapter {
    @Nullable
    private final Function1<Chord, Unit> listener;

    public ChordSearchAdapter(@NotNull Context context, @Nullable Cursor cursor, @Nullable Function1<? super Chord, Unit> listener) {
        super(context, cursor);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // The wider ? super Chord listener is stored as Function1<Chord, Unit>; it is only ever
        // called with a Chord.
        this.listener = (Function1<Chord, Unit>) listener;
    }

    // Uses a null listener when bit 4 of the mask is set
    public ChordSearchAdapter(Context context, Cursor cursor, Function1 listener, int mask, DefaultConstructorMarker marker) {
        this(context, cursor, (mask & 4) != 0 ? null : listener);
    }

    @Nullable
    public final Function1<Chord, Unit> getListener() {
        return this.listener;
    }

    @Override
    @NotNull
    public View newView(@NotNull Context context, @Nullable Cursor cursor, @NotNull ViewGroup parent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = LayoutInflater.from(context).inflate(R.layout.item_music_chord_search, (ViewGroup) null);
        Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont…music_chord_search, null)");
        return view;
    }

    @Override
    public void bindView(@NotNull View view, @NotNull Context context, @Nullable Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(context, "context");
        // With a null cursor the recycled view keeps whatever it showed before.
        if (cursor != null) {
            TextView chordText = (TextView) view.findViewById(R.id.tv_search_chord);
            // Both values are read now and captured by the click listener, so a later tap uses
            // this row even after the cursor has moved on.
            final String chordName = cursor.getString(cursor.getColumnIndex("chord_name"));
            final String chordInfo = cursor.getString(cursor.getColumnIndex("chord_info"));
            Intrinsics.checkExpressionValueIsNotNull(chordText, "mChordText");
            chordText.setText(chordName);
            // Views are recycled, so each bind replaces the previous row's listener.
            chordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // With no listener a tap does nothing.
                    Function1<Chord, Unit> listener = ChordSearchAdapter.this.getListener();
                    if (listener != null) {
                        String name = chordName;
                        // Throws if the column value came back null.
                        Intrinsics.checkExpressionValueIsNotNull(name, "chordName");
                        String info = chordInfo;
                        Intrinsics.checkExpressionValueIsNotNull(info, "chordInfo");
                        Chord chord = new Chord(name, info);
                        listener.invoke(chord);
                    }

                }
            });
        }

    }
}
