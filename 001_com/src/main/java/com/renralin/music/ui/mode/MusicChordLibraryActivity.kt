/*
 * Shows a chord library as a three-column grid of slots and a search box whose results are listed
 * below it. Picking a result fills the first empty slot and writes its 1-based position through
 * ChordDao. Deleting a slot writes position 0 and clears the slot. The view properties are lazy,
 * so they must not be read before setContentView, and the chord list must be loaded before the
 * adapter is first used.
 */
package com.renralin.music.ui.mode

import android.annotation.SuppressLint
import android.database.Cursor
import android.os.Bundle
import android.support.v4.widget.CursorAdapter
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.SearchView.SearchAutoComplete
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renralin.music.R
import com.renralin.music.audio.model.Chord
import com.renralin.music.database.ChordDao
import com.renralin.music.ui.BaseAppCompatActivity
import com.renralin.music.ui.adapter.ChordRecycleLibraryAdapter
import com.renralin.music.ui.adapter.ChordSearchAdapter
import com.renralin.music.util.ToastUtil2

class MusicChordLibraryActivity : BaseAppCompatActivity() {


    private val searchViewLazy: Lazy<SearchView> = lazy { findViewById<SearchView>(R.id.search_chord) }

    private val searchListLazy: Lazy<ListView> = lazy { findViewById<ListView>(R.id.lv_music_search) }

    private val chordsViewLazy: Lazy<RecyclerView> = lazy { findViewById<RecyclerView>(R.id.rlv_chord) }

    private val mSearchView: SearchView by searchViewLazy

    private val mSearchList: ListView by searchListLazy

    private val mChordsView: RecyclerView by chordsViewLazy

    private var items: ArrayList<Chord> = arrayListOf()
    /**
     * The adapter is built on first access and keeps the list that items holds at that moment, so
     * initChordData must run before anything touches mChordAdapter; a later reassignment of items
     * is not seen by the adapter.
     */
    private val chordAdapterLazy: Lazy<ChordRecycleLibraryAdapter> = lazy { ChordRecycleLibraryAdapter(this, items) }

    private val mChordAdapter: ChordRecycleLibraryAdapter by chordAdapterLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_chord_library)
        initChordData()
        initView()
    }

    private fun initChordData() {
        items = Chord.loadChords()
    }


    @SuppressLint("RestrictedApi")
    private fun initView() {
        // Deletion goes through deleteChordItem, which enforces the minimum of filled slots before
        // clearing anything.
        mChordAdapter.setOnDeleteListener { chord ->
            deleteChordItem(chord)
        }
        mChordsView.itemAnimator = null
        mChordsView.layoutManager = GridLayoutManager(this, 3)
        mChordsView.adapter = mChordAdapter

        mSearchView.setIconifiedByDefault(false)
        mSearchView.queryHint = "搜索要添加的和弦"

        val searchSrc: SearchAutoComplete = mSearchView.findViewById<SearchAutoComplete>(R.id.search_src_text)
        searchSrc.gravity = Gravity.CENTER
        searchSrc.setHintTextColor(searchSrc.resources.getColor(R.color.search_hint_text_color))
        searchSrc.setTextColor(searchSrc.resources.getColor(R.color.white))
        searchSrc.textSize = 14f
        mSearchView.clearFocus() //默认不会获取焦点

        mSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            // Every edit, including clearing the text, re-runs the query or hides the result list.
            override fun onQueryTextChange(newText: String?): Boolean {
                setAdapter(newText)
                return false
            }
        })
        findViewById<TextView>(R.id.tv_title).text = "和弦库"
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
    }


    /**
     * A null or empty query hides the list and passes a null cursor. The adapter is created on the
     * first call only; later calls just swap its cursor.
     */
    private fun setAdapter(query: String?) {
        val cursor: Cursor?
        if (query == null || query.isEmpty()) {
            mSearchList.visibility = View.GONE
            cursor = null
        } else {
            mSearchList.visibility = View.VISIBLE
            cursor = queryData(query)
        }
        if (mSearchList.adapter == null) {
            // After a pick, the cursor is dropped and the text is reset to empty, which fires
            // onQueryTextChange again and hides the list.
            mSearchList.adapter = ChordSearchAdapter(this, cursor) { chord ->
                updateChordItem(chord)
                (mSearchList.adapter as CursorAdapter).changeCursor(null)
                mSearchView.findViewById<SearchAutoComplete>(R.id.search_src_text).setText("")
                mSearchView.clearFocus()
            }
        } else {
            (mSearchList.adapter as CursorAdapter).changeCursor(cursor)
        }
    }

    private fun queryData(query: String): Cursor? {
        // Appends a percent sign to the typed text, so "Am" is passed as "Am%".
        return ChordDao.queryByName("$query%")
    }


    /**
     * If a slot already holds this chord name, it is only selected. Otherwise the first empty slot
     * takes its name and data.
     */
    private fun updateChordItem(chord: Chord) {
        val existingItem = items.firstOrNull { it.getName() == chord.getName() }
        if (existingItem != null) {
            mChordAdapter.selectChord(chord)
            return
        }

        val choseNoneItem = items.firstOrNull { it.isEmpty() }

        if (choseNoneItem == null) {
            ToastUtil2.showToast("最多添加15个和弦")
            return
        }
        choseNoneItem.setName(chord.getName())
        choseNoneItem.setData(chord.getData())
        // Positions are 1-based, so a chord placed in the slot at index 4 is stored with position
        // 5. The grid is refreshed only when the update touched at least one row. The slot keeps
        // its new name and data either way.
        val update = ChordDao.updatePosition(chord.getName(), items.indexOf(choseNoneItem) + 1)
        if (update > 0) {
            mChordAdapter.notifyDataSetChanged()
        }
    }

    private fun deleteChordItem(chord: Chord) {
        // Deletion needs more than 7 filled slots; with exactly 7 the toast is shown instead.
        if (items.count { !it.isEmpty() } > 7) {
            items.forEach { item ->
                if (item.getName() == chord.getName()) {
                    // Position 0 is written for the chord, and the slot is cleared only if that
                    // update affected a row.
                    val update = ChordDao.updatePosition(chord.getName(), 0)
                    if (update > 0) {
                        item.clear()
                        mChordAdapter.notifyDataSetChanged()
                    }
                }
            }
        } else {
            ToastUtil2.showToast("最少添加7个和弦")
        }
    }
}
