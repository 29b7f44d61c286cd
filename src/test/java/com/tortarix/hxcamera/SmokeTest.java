package com.tortarix.hxcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tortarix.common.AppState;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void starts() throws Exception {
		writeFile(AppState.cameraNavPath, "a_1.nav", "西湖|0|0|0|0\n|p.jpg||0|0|0|1|2");
		ShowPics pics = launch(new Intent(app, ShowPics.class)).get();
		assertEquals("西湖", ((TextView) pics.findViewById(R.id.tv_title_name)).getText().toString());
		System.out.println("mode " + pics.mode + " next " + shadowOf(pics).getNextStartedActivity());
	}
}
