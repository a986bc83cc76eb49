/*
 * Stand-in for com.uraroji.garage.android.lame.RecMicToMp3 (a microphone recorder built on the
 * native lame MP3 encoder, with setFilePath added; no registry serves it). No MP3 encoder is
 * available here, so this one records the microphone as 16-bit mono PCM in a WAV file at the given
 * path; MediaPlayer recognises the format by the content, whatever the file name says.
 */
package com.uraroji.garage.android.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecMicToMp3 {

	private static final String TAG = RecMicToMp3.class.getSimpleName();

	private String filePath;

	private final int sampleRate;

	/**
	 * The recording in progress (or the last one); each has its own flag, so a recording that is
	 * still finishing its file cannot end the next one.
	 */
	private volatile Recording current;

	public RecMicToMp3(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	/**
	 * The file of the next recording.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Starts recording on a thread of its own; does nothing while a recording runs.
	 */
	public void start() {
		if (current != null && current.running) {
			return;
		}
		final Recording recording = new Recording();
		current = recording;
		final String path = filePath;
		new Thread(new Runnable() {
			@Override
			public void run() {
				record(recording, path);
			}
		}, TAG).start();
	}

	/**
	 * Ends the recording; the file is finished by the recording thread.
	 */
	public void stop() {
		if (current != null) {
			current.running = false;
		}
	}

	private void record(Recording recording, String path) {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			Log.e(TAG, "Sample rate " + sampleRate + " is not supported");
			recording.running = false;
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		RandomAccessFile out = null;
		try {
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				Log.e(TAG, "The microphone cannot be opened");
				return;
			}
			File file = new File(path);
			out = new RandomAccessFile(file, "rw");
			out.setLength(0);
			out.write(new byte[44]); // header, written once the length is known
			audioRecord.startRecording();
			short[] samples = new short[minBufferSize];
			byte[] bytes = new byte[minBufferSize * 2];
			long dataLength = 0;
			while (recording.running) {
				int read = audioRecord.read(samples, 0, samples.length);
				if (read < 0) {
					Log.e(TAG, "Reading the microphone failed: " + read);
					break;
				}
				for (int i = 0; i < read; i++) {
					bytes[i * 2] = (byte) samples[i];
					bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
				}
				out.write(bytes, 0, read * 2);
				dataLength += read * 2;
			}
			audioRecord.stop();
			out.seek(0);
			out.write(wavHeader(dataLength));
		} catch (IOException e) {
			Log.e(TAG, "Unable to write " + path, e);
		} finally {
			recording.running = false;
			audioRecord.release();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private static class Recording {
		volatile boolean running = true;
	}

	/**
	 * RIFF/WAVE header of 16-bit mono PCM data of the given length.
	 */
	private byte[] wavHeader(long dataLength) {
		int byteRate = sampleRate * 2;
		byte[] header = new byte[44];
		putAscii(header, 0, "RIFF");
		putInt(header, 4, (int) (dataLength + 36));
		putAscii(header, 8, "WAVE");
		putAscii(header, 12, "fmt ");
		putInt(header, 16, 16);
		putShort(header, 20, 1); // PCM
		putShort(header, 22, 1); // mono
		putInt(header, 24, sampleRate);
		putInt(header, 28, byteRate);
		putShort(header, 32, 2); // bytes per frame
		putShort(header, 34, 16); // bits per sample
		putAscii(header, 36, "data");
		putInt(header, 40, (int) dataLength);
		return header;
	}

	private static void putAscii(byte[] target, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			target[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void putInt(byte[] target, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			target[offset + i] = (byte) (value >> (8 * i));
		}
	}

	private static void putShort(byte[] target, int offset, int value) {
		target[offset] = (byte) value;
		target[offset + 1] = (byte) (value >> 8);
	}
}
