/*
 * Shows a list of chords as a grid in a RecyclerView, one cell per Chord, and reports touches and
 * delete taps through two Kotlin function listeners. bindHolder sets each cell from adapter-wide
 * flags. Drag mode switches the cell background, and a long press while dragging shows delete
 * icons on every non-empty cell. Names passed to showHighChords are shown selected for one second.
 * A touch-down outside drag mode selects its cell, rebinds the previously selected one and
 * remembers the position until resetCurrentChord. Cells whose chord name is empty stay in the grid
 * as invisible, unclickable placeholders.
 */
package com.renralin.music.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.audio.model.Chord;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChordRecycleAdapter extends RecyclerView.Adapter {
  private boolean isDragging;  //chord is draging
  private boolean isDeleted;   //delete buttons are shown
  /**
   * Set on ACTION_DOWN and cleared by UP or CANCEL on the same cell, so further downs are ignored
   * while one cell is held.
   */
  private boolean isTouched;   //when item touch

  /**
   * Matching is by name, so every cell with a listed name is highlighted, duplicates included.
   */
  private final ArrayList<String> highChordNames;
  /**
   * -1 means no cell is selected; resetCurrentChord and the touch handler test for it.
   */
  private int currentChordPosition; //when click view,cache postion;
  @NotNull
  private final Context context;
  @NotNull
  private final ArrayList<Chord> chords;
  /**
   * Invoked with the touched chord on ACTION_DOWN; null means no callback.
   */
  private Function1<? super Chord, Unit> onItemClickListener;

  /**
   * Invoked with the chord whose delete icon was tapped; the adapter itself does not change
   * chords.
   */
  private Function1<? super Chord, Unit> onDeleteClickListener;


  /**
   * Caches the views of one item_chord_grid cell. The layout and text views must exist or the
   * constructor throws; the delete icon is not checked here.
   */
  public static final class Holder extends RecyclerView.ViewHolder {
    /**
     * While true, bindHolder leaves the text's selected state as it is.
     */
    private boolean moving;
    @NotNull
    private final FrameLayout chordLayout;
    @NotNull
    private final TextView chordText;
    private final ImageView chordDeleteView;

    @NotNull
    public final FrameLayout getChordLayout() {
      return this.chordLayout;
    }

    @NotNull
    public final TextView getChordText() {
      return this.chordText;
    }

    public final ImageView getChordDeleteView() {
      return this.chordDeleteView;
    }

    public final void setMoving(boolean moving) {
      this.moving = moving;
    }

    public final boolean isMoving() {
      return this.moving;
    }

    public Holder(@NotNull View itemView) {
      super(itemView);
      Intrinsics.checkParameterIsNotNull(itemView, "itemView");
      View view = itemView.findViewById(R.id.fl_chord);
      if (view == null) {
        Intrinsics.throwNpe();
      }
      this.chordLayout = (FrameLayout) view;
      view = itemView.findViewById(R.id.tv_chord_name);
      if (view == null) {
        Intrinsics.throwNpe();
      }
      this.chordText = (TextView) view;
      this.chordDeleteView = (ImageView) itemView.findViewById(R.id.img_chord_delete);
    }
  }

  @NotNull
  public final Context getContext() {
    return this.context;
  }

  @NotNull
  public final ArrayList<Chord> getChords() {
    return this.chords;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever returns a Holder from inflateHolder.
    this.bindHolder((Holder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return this.inflateHolder(parent, viewType);
  }

  public ChordRecycleAdapter(@NotNull Context context, @NotNull ArrayList<Chord> chords) {
    super();
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(chords, "chords");
    this.context = context;
    this.chords = chords;
    this.currentChordPosition = -1;
    this.highChordNames = new ArrayList<>();
  }

  public final void setOnDeleteClickListener(@Nullable Function1<? super Chord, Unit> listener) {
    this.onDeleteClickListener = listener;
  }

  public final void setOnItemClickListener(@Nullable Function1<? super Chord, Unit> listener) {
    this.onItemClickListener = listener;
  }

  /**
   * Rebinds the old selected cell so its selected state is recomputed from highChordNames, then
   * forgets the position.
   */
  public final void resetCurrentChord() {
    if (this.currentChordPosition >= 0) {
      this.notifyItemChanged(this.currentChordPosition);
      this.currentChordPosition = -1;
    }

  }

  /**
   * Adds the names and redraws, then clears the whole list after 1000 ms. With overlapping calls,
   * for example [C] at 0 s and [G] at 0.5 s, the first timer clears both at 1 s, so G is lit for
   * only 0.5 s. new Handler() binds to the calling thread's Looper, so the caller needs one.
   */
  public final void showHighChords(@NotNull List<Chord> chords) {
    Intrinsics.checkParameterIsNotNull(chords, "chords");
    ArrayList<String> names = this.highChordNames;
    Collection<String> chordNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chords, 10));
    Iterator<Chord> iterator = chords.iterator();

    while (iterator.hasNext()) {
      Chord it = iterator.next();
      chordNames.add(it.getChordName());
    }

    names.addAll(chordNames);
    this.notifyDataSetChanged();
    (new Handler()).postDelayed(new Runnable() {
      @Override
      public final void run() {
        ChordRecycleAdapter.this.highChordNames.clear();
        ChordRecycleAdapter.this.notifyDataSetChanged();
      }
    }, 1000L);
  }

  /**
   * Entering or leaving drag mode always hides the delete icons and rebinds every cell.
   */
  public final void setIsDraging(boolean isDraging) {
    this.isDragging = isDraging;
    this.isDeleted = false;
    this.notifyDataSetChanged();
  }

  public final boolean getIsDraging() {
    return this.isDragging;
  }

  @NotNull
  public Holder inflateHolder(@NotNull ViewGroup parent, int viewType) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");
    // A null root means the root element's layout_ attributes in the XML are not applied.
    View view = LayoutInflater.from(this.context).inflate(R.layout.item_chord_grid, (ViewGroup) null);
    Intrinsics.checkExpressionValueIsNotNull(view, "view");
    return new Holder(view);
  }

  @SuppressLint({"ClickableViewAccessibility"})
  public void bindHolder(@NotNull final Holder holder, final int position) {
    Intrinsics.checkParameterIsNotNull(holder, "holder");
    // The listeners set below are created on each bind, so they capture this bind's position and
    // holder.
    holder.getChordText().setText(chords.get(position).getChordName());
    if (this.isDragging) {
      holder.getChordText().setBackgroundResource(R.drawable.bg_chord_drag_item);
    } else {
      holder.getChordText().setBackgroundResource(R.drawable.bg_chord_item);
    }

    // An empty name marks a placeholder cell.
    if (!Intrinsics.areEqual(chords.get(position).getChordName(), "")) {
      View itemView = holder.itemView;
      Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
      itemView.setClickable(true);
      // A dragged cell keeps its current look instead of taking the highlight state.
      if (!holder.isMoving()) {
        TextView chordText = holder.getChordText();
        ArrayList<String> names = this.highChordNames;
        String chordName = chords.get(position).getChordName();
        chordText.setSelected(names.contains(chordName));
      }

      ImageView deleteView = holder.getChordDeleteView();
      Intrinsics.checkExpressionValueIsNotNull(deleteView, "holder.chordDeleteView");
      byte visibility;
      if (this.isDeleted) {
        visibility = View.VISIBLE;
      } else {
        visibility = View.GONE;
      }

      deleteView.setVisibility(visibility);
      holder.getChordLayout().setVisibility(View.VISIBLE);
    } else {
      View itemView = holder.itemView;
      Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
      itemView.setClickable(false);
      holder.getChordText().setSelected(false);
      ImageView deleteView = holder.getChordDeleteView();
      Intrinsics.checkExpressionValueIsNotNull(deleteView, "holder.chordDeleteView");
      deleteView.setVisibility(View.GONE);
      // INVISIBLE, so the empty slot still takes its place in the grid.
      holder.getChordLayout().setVisibility(View.INVISIBLE);
    }

    holder.getChordText().setOnTouchListener(new View.OnTouchListener() {
      @Override
      public final boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkExpressionValueIsNotNull(event, "event");
        // Every path returns false, so the view still gets the event and the long-click
        // listener below can fire.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Downs are ignored in drag mode and while another touch is still held.
          if (!ChordRecycleAdapter.this.isDragging && !ChordRecycleAdapter.this.isTouched) {
            // Rebinding the previous cell unselects it unless it is highlighted; a repeat touch on
            // the same cell skips this.
            if (ChordRecycleAdapter.this.currentChordPosition >= 0 && ChordRecycleAdapter.this.currentChordPosition != position) {
              ChordRecycleAdapter.this.notifyItemChanged(ChordRecycleAdapter.this.currentChordPosition);
            }

            ChordRecycleAdapter.this.isTouched = true;
            holder.getChordText().setSelected(true);
            ChordRecycleAdapter.this.currentChordPosition = position;
            Function1<? super Chord, Unit> listener = ChordRecycleAdapter.this.onItemClickListener;
            if (listener != null) {
              listener.invoke(ChordRecycleAdapter.this.getChords().get(position));
            }
            break;
          }

          return false;
        case MotionEvent.ACTION_CANCEL:
          // Only the selected cell's UP or CANCEL releases isTouched, so lifting on another cell
          // does not.
          if (ChordRecycleAdapter.this.currentChordPosition == position) {
            ChordRecycleAdapter.this.isTouched = false;
            break;
          }
          break;
        case MotionEvent.ACTION_UP:
          if (ChordRecycleAdapter.this.currentChordPosition == position) {
            ChordRecycleAdapter.this.isTouched = false;
          }
        }

        return false;
      }
    });
    holder.getChordText().setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public final boolean onLongClick(View v) {
        // Only the first long press in drag mode turns delete mode on and rebinds all cells to
        // show the icons.
        if (ChordRecycleAdapter.this.isDragging && !ChordRecycleAdapter.this.isDeleted) {
          ChordRecycleAdapter.this.isDeleted = true;
          ChordRecycleAdapter.this.notifyDataSetChanged();
        }

        return false;
      }
    });
    holder.getChordDeleteView().setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View it) {
        Function1<? super Chord, Unit> listener = ChordRecycleAdapter.this.onDeleteClickListener;
        if (listener != null) {
          // Uses the position captured at bind time.
          Chord chord = chords.get(position);
          Intrinsics.checkExpressionValueIsNotNull(chord, "chords[position]");
          listener.invoke(chord);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    // The count includes placeholder chords with empty names.
    return this.chords.size();
  }
}
