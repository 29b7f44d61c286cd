/*
 * Checks Nav on a trip written as t_1.nav. Its header line carries the title, the owner ids, the
 * upload time and the uploaded flag, and each later line is a group of items joined by ^. The
 * tests load and save the trip, split its fields, and walk the upload order with nextPending until
 * type 31. They also check how upload marks and voice notes change the items.
 */
package com.tortarix.hxcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortarix.common.AppState;
import com.tortarix.common.Nav;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The trip's file, its items and the upload walk. */
public class NavTest extends AppTestBase {
	/**
	 * Group 0 holds head.jpg with all three marks set. Group 1 holds a.jpg, with voice v.wav and
	 * no marks, and b.jpg, with only its first mark.
	 */
	static final String TRIP = "西湖|5|1|1699990000|1\n|head.jpg||1|1|1|0|0\n"
			+ "断桥|a.jpg|1~v.wav|0|0|0|120|30^|b.jpg||1|0|0|121|31";

	Nav trip() throws Exception {
		writeFile(AppState.cameraNavPath, "t_1.nav", TRIP);
		Nav nav = new Nav();
		assertTrue(nav.load(AppState.cameraNavPath, "t_1.nav", false));
		return nav;
	}

	@Test
	public void savedTripLoadsTheSame() throws Exception {
		Nav nav = trip();
		nav.save(AppState.cameraNavPath, "copy_2.nav");
		Nav again = new Nav();
		assertTrue(again.load(AppState.cameraNavPath, "copy_2.nav", false));
		assertEquals("copy_2.nav", again.fileName);
		assertEquals("西湖", again.title);
		assertEquals(5, again.ownerId);
		assertEquals(1, again.ownerSubId);
		assertEquals(1699990000, again.uploadTime);
		assertEquals(1, again.uploaded);
		assertEquals(2, again.groups.count);
		assertEquals(nav.groups.entries[1].content, again.groups.entries[1].content);

		// A missing file, or one without a valid header, makes load return false and keeps the
		// earlier fileName.
		assertFalse(again.load(AppState.cameraNavPath, "missing.nav", false));
		writeFile(AppState.cameraNavPath, "bad.nav", "no head here");
		assertFalse(again.load(AppState.cameraNavPath, "bad.nav", false));
		assertEquals("copy_2.nav", again.fileName);
	}

	@Test
	public void splitIsLiteralAndKeepsTrailingFields() {
		// The delimiter is taken literally, not as a regex, and the trailing empty field is kept.
		assertArrayEquals(new String[] {"a", "b", ""}, AppState.split("a.b.", "."));
		assertEquals(0, AppState.split("", "^").length);
		assertNull(AppState.split(null, "|"));
	}

	List<String> walk(Nav nav, boolean withPre) {
		List<String> steps = new ArrayList<>();
		ListPosition p = nav.nextPending(-1, 0, (short) 0, withPre);
		// Each call continues from the last step's group and type with the next item index, and
		// type 31 ends the walk.
		for (; p.type != 31; p = nav.nextPending(p.groupIndex, p.type, (short) (p.itemIndex + 1), withPre)) {
			steps.add(p.type + ":" + p.fileName);
		}
		return steps;
	}

	@Test
	public void uploadWalkGoesTypeByTypeSkippingMarksThenTripThenEnd() throws Exception {
		Nav nav = trip();
		// The order is pictures (type 4), then thumbnails with a leading _ (type 5), then voices
		// (type 6), then the trip file (type 30). Without withPre, head.jpg's picture, thumbnail
		// and voice and b.jpg's picture drop out, leaving 5 steps.
		assertEquals(List.of("4:a.jpg", "5:_a.jpg", "5:_b.jpg", "6:v.wav", "30:t_1.nav"), walk(nav, false));
		assertEquals(5, nav.countPending(false));
		// With withPre every picture and thumbnail, plus the voice, is walked whatever its marks,
		// giving 8 steps.
		assertEquals(List.of("4:head.jpg", "4:a.jpg", "4:b.jpg", "5:_head.jpg", "5:_a.jpg", "5:_b.jpg",
				"6:v.wav", "30:t_1.nav"), walk(nav, true));
		assertEquals(8, nav.countPending(true));
	}

	@Test
	public void marksSetOnlyWhileTheItemHoldsTheFile() throws Exception {
		Nav nav = trip();
		// A mark must name the file the item holds. other.jpg does not match item 0 of group 1, so
		// nothing changes, while v.wav matches and its voice step disappears.
		nav.markMediaUploaded(false, "other.jpg", (short) 1, (short) 0, 3);
		nav.markMediaUploaded(false, "v.wav", (short) 1, (short) 0, 5);
		assertEquals(List.of("4:a.jpg", "5:_a.jpg", "5:_b.jpg", "30:t_1.nav"), walk(nav, false));
		// Item 5 does not exist in group 1, so addVoice returns null. For item 0 it replaces the
		// voice field and returns the rebuilt group line.
		assertNull(nav.groups.addVoice(1, 5, "x.wav"));
		assertEquals("断桥|a.jpg|1~w.wav|0|0|0|120|30", nav.groups.addVoice(1, 0, "w.wav"));
	}
}
