/*
 * Checks the section lookups of SongListAdapter, which takes the first character of each
 * SongItem's sortKey as its section. The list used has the same shape as the one the local song
 * list builds.
 */
package com.renralin.adapter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongListAdapterTest {

    /**
     * Builds an adapter over items that carry only a sortKey, in the order given.
     */
    private static SongListAdapter adapter(String... sortKeys) {
        List<SongItem> songs = new ArrayList<SongItem>();
        for (String key : sortKeys) {
            SongItem item = new SongItem();
            item.sortKey = key;
            songs.add(item);
        }
        return new SongListAdapter(RuntimeEnvironment.getApplication(), songs);
    }

    @Test
    public void sectionIndexFollowsFirstCharOfSortKey() {
        // As LocalSongListFragment2 builds it: favourites "*" first, then sorted "#" and pinyin keys.
        SongListAdapter a = adapter("*", "*", "#", "BA", "BEI", "DA");
        // getPositionForSection returns the first position whose key starts with the character.
        // For example, 'B' gives 3 because BA at 3 comes before BEI at 4. A character with no row,
        // or an empty list, gives -1.
        assertEquals(0, a.getPositionForSection('*'));
        assertEquals(2, a.getPositionForSection('#'));
        assertEquals(3, a.getPositionForSection('B'));
        assertEquals(5, a.getPositionForSection('D'));
        assertEquals(-1, a.getPositionForSection('C'));
        assertEquals(-1, adapter().getPositionForSection('A'));

        // getSectionForPosition returns the first character of that row's key as a number.
        // Positions outside 0 to 5 give -1.
        assertEquals('*', a.getSectionForPosition(1));
        assertEquals('#', a.getSectionForPosition(2));
        assertEquals('B', a.getSectionForPosition(4));
        assertEquals('D', a.getSectionForPosition(5));
        assertEquals(-1, a.getSectionForPosition(-1));
        assertEquals(-1, a.getSectionForPosition(6));
    }
}
