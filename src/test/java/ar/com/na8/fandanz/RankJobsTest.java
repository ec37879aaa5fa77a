/*
 * Walks the rankings screen and the levels map, starting from the menu that StoreJobsTest.menu
 * builds and following started screens with LoginJobsTest's startedFrom and nextIntent. Lists are
 * read through names, which builds each adapter row and reads its textView1, so each step first
 * waits for the adapter's class or contents to change before reading. The ranking test moves
 * across the overall, country and friends tabs, goes through a dance screen and back, and then
 * opens one dancer's scores. The map test waits for the level and badge refresh flags to clear
 * before it opens a badge.
 */
package ar.com.na8.fandanz;

import static ar.com.na8.fandanz.AppHost.prefs;
import static ar.com.na8.fandanz.LoginJobsTest.nextIntent;
import static ar.com.na8.fandanz.LoginJobsTest.startedFrom;
import static ar.com.na8.fandanz.StoreJobsTest.menu;
import static ar.com.na8.fandanz.StoreJobsTest.press;
import static ar.com.na8.fandanz.StoreJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.na8.fandanz.adapter.RankArtListAdapter;
import ar.com.na8.fandanz.adapter.RankScoreListAdapter;
import ar.com.na8.fandanz.model.Reto;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J37 and J40: the rankings' three tabs and one dancer's scores; the levels map and its badges. */
public class RankJobsTest extends JobTest {

	@Test
	public void rankingTabsAndADancersScores() {
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btnRank).performClick();
		RankDetailActivity rank = (RankDetailActivity) startedFrom(menu);
		ListView list = rank.findViewById(R.id.ranklistview);
		// A RankArtListAdapter on the list is taken as the sign that the ranking has loaded.
		AppHost.runUntil(() -> list.getAdapter() instanceof RankArtListAdapter, 15000);
		List<String> all = names(list);
		assertTrue(all.containsAll(List.of("LUCIA", "MARCO")));
		// Country tab: the new dancer picked Argentina, so only the Argentine dancers are ranked.
		rank.findViewById(R.id.btn_ranking2).performClick();
		// Waiting only on the adapter's class would pass at once on the overall tab's adapter, so
		// the names must also differ from the overall list.
		AppHost.runUntil(() -> list.getAdapter() instanceof RankArtListAdapter && !names(list).equals(all), 15000);
		assertTrue(names(list).contains("LUCIA"));
		assertFalse(names(list).contains("MARCO"));
		// Back from the dance screen that the artist's picture opens, the country tab's list again.
		ActivityController<? extends Activity> rankScreen = LoginJobsTest.last;
		rank.findViewById(R.id.topArtistDanceIcon).performClick();
		assertEquals(DanceActivity.class.getName(), nextIntent(rank).getComponent().getClassName());
		// Pausing, stopping, restarting and resuming plays a return from the dance screen, after
		// which the country filter must still hold.
		rankScreen.pause().stop().restart().resume();
		AppHost.runUntil(() -> list.getAdapter() instanceof RankArtListAdapter, 15000);
		assertFalse(names(list).contains("MARCO"));
		// Friends tab: the new dancer follows nobody and has not danced, so the list offers a dance.
		rank.findViewById(R.id.btn_ranking3).performClick();
		// The friends tab uses another adapter, whose first item offers a dance in the general
		// ranking.
		AppHost.runUntil(() -> list.getAdapter() != null && !(list.getAdapter() instanceof RankArtListAdapter)
				&& String.valueOf(list.getAdapter().getItem(0)).endsWith("RANK GENERAL?"), 15000);
		list.performItemClick(null, 0, 0);
		// Clicking that item starts a dance whose artist extra is "RANK GENERAL".
		assertEquals("RANK GENERAL", nextIntent(rank).getStringExtra("artist"));

		rank.findViewById(R.id.btn_ranking1).performClick();
		AppHost.runUntil(() -> list.getAdapter() instanceof RankArtListAdapter, 15000);
		// indexOf gives -1 if LUCIA is missing, and the getView call below then fails.
		int lucia = names(list).indexOf("LUCIA");
		list.getAdapter().getView(lucia, null, list).findViewById(R.id.imgScore).performClick();
		RankScoreActivity scores = (RankScoreActivity) startedFrom(rank);
		ListView songs = scores.findViewById(R.id.ranklistview);
		AppHost.runUntil(() -> songs.getAdapter() instanceof RankScoreListAdapter, 15000);
		assertEquals(3, songs.getAdapter().getCount());
		// The first score row shows artist, song and points in upper case.
		assertEquals(List.of("DJ DEMO", "DJ POP DEMO", "5100 pts"), AppHost.texts(songs.getAdapter().getView(0, null, songs)));
		songs.performItemClick(null, 0, 0);
		Intent dance = nextIntent(scores);
		assertEquals(DanceActivity.class.getName(), dance.getComponent().getClassName());
		// The dance extra keeps the artist's mixed case, though the row shows it in upper case.
		assertEquals("DJ Pop Demo", dance.getStringExtra("artist"));
	}

	/** J40: the levels map shows the levels and badges; a badge's button leads to its screen. */
	@Test
	public void levelsMapBadgeLeadsToItsScreen() {
		MenuActivity menu = menu(null);
		menu.findViewById(R.id.btnMap).performClick();
		MapActivity map = (MapActivity) startedFrom(menu);
		ListView levels = map.findViewById(R.id.levels_list);
		// Both refresh flags default to true, and the list must hold more than one row before the
		// first is read.
		AppHost.runUntil(() -> !prefs().getBoolean("refreshLevel", true) && !prefs().getBoolean("refreshBADGE", true)
				&& levels.getAdapter() != null && levels.getAdapter().getCount() > 1, 15000);
		View row = levels.getAdapter().getView(0, null, levels);
		assertEquals("LEVEL 1 - ROOKIE", ((TextView) row.findViewById(R.id.ribete)).getText().toString());
		// Finds the view in the first level row whose tag is the badge titled "Shopper".
		StoreJobsTest.find(row, t -> t instanceof Reto && ((Reto) t).getTitle().equals("Shopper")).performClick();
		shows(map, "Buy an item in the store");
		press(map, true);
		assertEquals(StoreActivity.class.getName(), nextIntent(map).getComponent().getClassName());
	}

	/**
	 * getView with a null convertView builds a fresh view for every position, so every item is
	 * read and not only the rows on screen.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString());
		}
		return out;
	}
}
