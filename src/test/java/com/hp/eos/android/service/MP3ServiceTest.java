/*
 * Records through the script mp3 service and plays the recording back. A replaced audio source
 * feeds a square-wave tone in place of the microphone. The script records into its data folder;
 * the test waits until the file passes 4096 bytes, stops the recording, and waits until the file
 * begins with RIFF. It then registers a duration for that file with the media player shadow.
 * Finally it loads, plays and seeks from the script, and checks the duration, the position and
 * that the service's player is really playing.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.marykay.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A script records the microphone, stops, loads the recording and plays it. */
@RunWith(com.hp.marykay.ProgramRunner.class)
public class MP3ServiceTest {

	@Test
	public void recordStopLoadPlayAndTime() throws Exception {
		// the microphone: a tone, delivered at the pace of a real one
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					// The tone has a period of 40 samples: 20 samples at +8000, then 20 at -8000.
					// Every buffer therefore holds a loud, non-silent signal.
					audioData[offsetInShorts + i] = (short) (i % 40 < 20 ? 8000 : -8000);
				}
				try {
					// The 10 ms pause per read keeps the recorder from running through buffers
					// much faster than a real microphone would.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInShorts;
			}
		});
		Program p = Program.start().open("s_svc");
		p.lua("registryGetService('mp3'):startRecord('data://s_svc/rec/voice.mp3')");
		p.answerPermission(true);
		final File file = GlobalSandbox.sandbox().getAppSandbox("s_svc").getDataFile("rec/voice.mp3");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return file.length() > 4096;
			}
		}, 10000);
		p.lua("registryGetService('mp3'):stopRecord()");
		p.runUntil(new Program.Condition() {
			public boolean holds(Program p) {
				return header(file).startsWith("RIFF");
			}
		}, 10000);

		// MediaInfo(1500, 0) gives the file a duration of 1500 ms, which the script reads back as
		// 1.5 seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		p.lua("registryGetService('mp3'):load('data://s_svc/rec/voice.mp3', function() prepared = true end)");
		assertEquals(Boolean.TRUE, p.await("prepared"));
		p.lua("local mp3 = registryGetService('mp3')\n"
				+ "mp3:play()\n"
				+ "mp3:setCurrentTime(0.5)");
		p.lua("duration, position = registryGetService('mp3'):getDuration(), registryGetService('mp3'):getCurrentTime()");
		assertEquals(1.5, p.global("duration"));
		assertEquals(0.5, (Double) p.global("position"), 0.05);
		LUA_MP3Service mp3 = ESRegistry.getInstance().getService("mp3");
		assertTrue(org.robolectric.Shadows.shadowOf(mp3.mediaPlayer).isReallyPlaying());
	}

	/**
	 * Returns the first four bytes of the file as ASCII. If the file is missing, shorter than four
	 * bytes or unreadable, the exception is swallowed. The result then fails the RIFF check, so
	 * the wait keeps polling instead of throwing.
	 */
	static String header(File f) {
		try {
			RandomAccessFile in = new RandomAccessFile(f, "r");
			byte[] b = new byte[4];
			in.readFully(b);
			in.close();
			return new String(b, "US-ASCII");
		} catch (Exception e) {
			return "";
		}
	}
}
