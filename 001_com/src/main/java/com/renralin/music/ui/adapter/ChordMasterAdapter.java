/*
 * Grid adapter for chord names: each cell shows one string from chords, and "#" entries are kept
 * invisible as spacers. A press on a cell selects it, records its position and string as the
 * current and highlighted chord, and reports the position to an optional callback. On each bind a
 * cell's selected state is recomputed by comparing the highlighted chord with the cell's chord
 * after both pass through s.k, so changing highChord and notifying redraws the highlight. Setting
 * the dragging flag clears the highlight, and while it is set, presses are ignored.
 */
package com.renralin.music.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renralin.music.R;

import d.r.s;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChordMasterAdapter extends RecyclerView.Adapter<ChordMasterAdapter.Holder> {

    @NotNull
    private final Context context;
    @NotNull
    private final ArrayList<String> chords;

    /**
     * Position of the last pressed cell, -1 until the first press; used to rebind that cell when
     * another one is pressed.
     */
    private int currentChordPosition;
    @NotNull
    private String highChord;

    private boolean isDragging;

    private Function1<? super Integer, Unit> onItemClickListener;

    public final void setIsDraging(boolean dragging) {
        // Both starting and ending a drag clear the highlight and redraw every cell.
        this.isDragging = dragging;
        resetHighChord();
    }

    public final boolean getIsDraging() {
        return isDragging;
    }

    public final void setHighChord(@NotNull String highChord) {
        // Unlike updateHighChord this does not notify, so only cells bound later pick up the new
        // value.
        this.highChord = highChord;
    }

    @NotNull
    public final String getHighChord() {
        return this.highChord;
    }

    public final void updateHighChord(@NotNull String highChord) {
        // Redraws only when the value changes, so repeated updates with the same chord trigger no
        // rebind.
        if (!Intrinsics.areEqual(this.highChord, highChord)) {
            this.highChord = highChord;
            notifyDataSetChanged();
        }
    }

    public final void resetHighChord() {
        this.highChord = "";
        notifyDataSetChanged();
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    @NotNull
    public final ArrayList<String> getChords() {
        return this.chords;
    }

    public ChordMasterAdapter(@NotNull Context context, @NotNull ArrayList<String> chords) {
        this.context = context;
        this.chords = chords;
        this.currentChordPosition = -1;
        this.highChord = "";
    }

    public final void setOnItemClickListener(@Nullable Function1<? super Integer, Unit> listener) {
        this.onItemClickListener = listener;
    }

    @NotNull
    public Holder createHolder(@NotNull ViewGroup viewGroup, int viewType) {
        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        return new Holder(LayoutInflater.from(this.context).inflate(R.layout.item_chord_master_grid, null));
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public void bindChordItem(@NotNull final Holder holder, final int position) {
        if (Intrinsics.areEqual(this.chords.get(position), "#")) {
            TextView hiddenText = holder.getChordText();
            // INVISIBLE, so the cell keeps its space in the grid.
            hiddenText.setVisibility(View.INVISIBLE);
        } else {
            TextView shownText = holder.getChordText();
            boolean chordEmpty = true;
            shownText.setVisibility(View.VISIBLE);
            TextView labelText = holder.getChordText();
            labelText.setText(this.chords.get(position));
            // A holder marked as moving keeps whatever selected state it had.
            if (!holder.isMoving()) {
                TextView selectText = holder.getChordText();
                int length = this.highChord.length();
                // An empty highChord, as after resetHighChord, yields an empty key without calling
                // s.k.
                String highChordChar = length == 0 ? "" : String.valueOf(s.k((CharSequence) this.highChord));
                String chord = this.chords.get(position);
                if (chord.length() != 0) {
                    chordEmpty = false;
                }
                String chordChar = chordEmpty ? "" : String.valueOf(s.k((CharSequence) this.chords.get(position)));
                // highlight the item whose chord matches the highlighted chord
                selectText.setSelected(Intrinsics.areEqual(highChordChar, chordChar));
            }

        }
        TextView touchText = holder.getChordText();
        // Every bind sets a new listener that captures this holder and position.
        touchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            final public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the initial press is handled. Presses during a drag are ignored.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getIsDraging()) {
                        return false;
                    }
                    // The previously pressed cell is rebound so its selected state is recomputed;
                    // notifyItemChanged only schedules that rebind, so it sees the highChord set
                    // below.
                    if (currentChordPosition >= 0 && currentChordPosition != position) {
                        notifyItemChanged(currentChordPosition);
                    }
                    // The pressed cell is selected directly because setHighChord does not notify.
                    holder.getChordText().setSelected(true);
                    currentChordPosition = position;
                    setHighChord(getChords().get(position));
                    Function1<? super Integer, Unit> onItemClickListener = ChordMasterAdapter.this.onItemClickListener;
                    if (onItemClickListener != null) {
                        onItemClickListener.invoke(position);
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    @NotNull
    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        bindChordItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.chords.size();
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        private boolean isMoving;
        @NotNull
        private final TextView chordText;

        public Holder(@NotNull View view) {
            super(view);
            View chordView = view.findViewById(R.id.tv_chord_name);
            if (chordView == null) {
                // A row layout without tv_chord_name fails here with a NullPointerException.
                Intrinsics.throwNpe();
            }
            this.chordText = (TextView) chordView;
        }

        public final void setMoving(boolean moving) {
            this.isMoving = moving;
        }

        public final boolean isMoving() {
            return this.isMoving;
        }

        @NotNull
        public final TextView getChordText() {
            return this.chordText;
        }
    }
}
