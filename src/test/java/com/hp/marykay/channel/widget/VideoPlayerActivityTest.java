/*
 * Tests the video player. The script's play() gets a JSON description of a video and opens
 * VideoPlayerActivity, which shows the title and streams the URL. A rating the user sets is
 * written to the scores table of the database named in the JSON, and reported to the script as
 * vid:value. After that, the activity's progress thread is started through the VideoView's
 * prepared callback, and the test checks that the thread ends once the user leaves the player.
 */
package com.hp.marykay.channel.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RatingBar;
import android.widget.VideoView;

import com.hp.marykay.AppLayer;
import com.hp.marykay.Program;
import com.hp.marykay.ProgramRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** mediaplayer: a script opens the video player, the user rates the video. */
@RunWith(ProgramRunner.class)
public class VideoPlayerActivityTest {

	@Test
	public void videoPlayerPlaysTheVideoAndSavesTheUsersRating() throws Exception {
		Program p = Program.start().open("m_player");
		// the app's database of scores
		File db = p.pageSandbox().getDataFile("sqlite.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase scores = SQLiteDatabase.openOrCreateDatabase(db, null);
		// The table has to exist before play(), since the player writes rows into it.
		scores.execSQL("create table scores (vid text, sn text, value real)");
		scores.close();
		// With isdown "0" and no filepath, the asserted video path is the server URL itself.
		JSONObject video = new JSONObject().put("id", "5").put("title", "Lesson one").put("url", "http://127.0.0.1:" + Program.server.getPort() + "/videos/5.mp4")
				.put("dbpath", db.getAbsolutePath()).put("isdown", "0").put("filepath", "");
		p.lua("play('" + video + "')");
		VideoPlayerActivity player = AppLayer.started(VideoPlayerActivity.class);
		View window = player.getWindow().getDecorView();
		AppLayer.text(window, "Lesson one");
		assertEquals(video.getString("url"), shadowOf(AppLayer.find(window, VideoView.class).get(0)).getVideoPath());
		// The text 评分 is the rating control that brings up the RatingBar.
		AppLayer.text(window, "评分").performClick();
		RatingBar stars = AppLayer.find(window, RatingBar.class).get(0);
		stars.setRating(3.5f);
		// Runs the work posted by the rating change, so that the script's global and the table are
		// up to date.
		Program.idle();
		// The script gets the video id and the rating joined by a colon.
		assertEquals("5:3.5", p.global("scored"));
		// After rating, the window shows the text 已评分.
		AppLayer.text(window, "已评分");
		scores = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		// The row written for video 5 carries S100 in its sn column.
		Cursor row = scores.rawQuery("select value from scores where vid = ? and sn = ?", new String[] { "5", "S100" });
		assertTrue(row.moveToFirst());
		assertEquals(3.5, row.getDouble(0), 0);
		row.close();
		scores.close();

		// the video plays, the user pauses and leaves: the progress thread ends with the player
		MediaPlayer mp = new MediaPlayer();
		// Robolectric only prepares a data source it has media info for, here 3000 ms long, so the
		// player below can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getString("url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
		mp.setDataSource(video.getString("url"));
		mp.prepare();
		// The VideoView's prepared listener is called by hand with a prepared player, which is
		// what starts the progress thread.
		shadowOf(AppLayer.find(window, VideoView.class).get(0)).getOnPreparedListener().onPrepared(mp);
		Thread refresh = null;
		// The thread whose class is nested in VideoPlayerActivity is the progress thread. If
		// several match, the last one found is kept.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(VideoPlayerActivity.class.getName() + "$")) {
				refresh = t;
			}
		}
		// The button 返回 leaves the player.
		AppLayer.text(window, "返回").performClick();
		assertTrue(player.isFinishing());
		// The thread gets up to 5 s to end after the activity finishes.
		refresh.join(5000);
		assertFalse(refresh.isAlive());
	}
}
