package com.garlador.aviddev.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.garlador.aviddev.subfragment.AudioRecordFragment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records one take from the microphone into a PCM WAV file (44100 Hz, mono, 16 bit). A take ends
 * on stopRecording or at the length limit, which is reported to the owner on the UI thread.
 */
public class WavAudioFormat {

	private static final String TAG = WavAudioFormat.class.getSimpleName();

	static final int SAMPLE_RATE = 44100;
	static final int CHANNELS = 1;
	static final int BITS_PER_SAMPLE = 16;
	static final int HEADER_SIZE = 44;
	/** Longest take, in ms. */
	static final int MAX_LENGTH_MS = 30000;
	/**
	 * 44100 × 1 × 2 bytes/s × 30 s = 2,646,000 bytes. The long cast comes first because 88,200 ×
	 * 30,000 overflows an int.
	 */
	static final long MAX_DATA_BYTES = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8 * MAX_LENGTH_MS / 1000;

	private final AudioRecordFragment owner;
	private String currentOutputFilepath;
	private Thread thread;
	/**
	 * volatile: written by the UI thread and read by the recording thread's loop.
	 */
	private volatile boolean recording;

	public WavAudioFormat(AudioRecordFragment owner) {
		this.owner = owner;
	}

	/**
	 * Starts a take in a new file. The path holds a single dot, before "wav", because the upload
	 * reads the MIME type from the text after the first dot.
	 */
	public void startRecording() {
		File dir = AppUtil.getAvidMediaFolder();
		dir.mkdirs();
		currentOutputFilepath = new File(dir, "AUD_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
		final RandomAccessFile out;
		final AudioRecord recorder;
		final int bufferSize;
		try {
			out = new RandomAccessFile(currentOutputFilepath, "rw");
			// Truncates any file already at this path.
			out.setLength(0);
			// A header for 0 bytes is written first, so the samples start at byte 44; the real
			// lengths are written when the take ends.
			writeHeader(out, 0);
			// At least SAMPLE_RATE / 5 = 8820 bytes, which is 0.1 s of mono 16-bit audio.
			bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recorder.startRecording();
		} catch (IOException | RuntimeException e) {
			// No thread starts here; the path already names the new file, which holds only the
			// header.
			Logger.ERROR(TAG, "recording not started", e);
			return;
		}
		// Set before the thread starts, so the loop does not exit at once.
		recording = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(recorder, out, bufferSize);
			}
		}, "WavAudioFormat");
		thread.start();
	}

	private void record(AudioRecord recorder, RandomAccessFile out, int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		long written = 0;
		boolean limitReached = false;
		try {
			while (recording) {
				int read = recorder.read(buffer, 0, buffer.length);
				// A negative read is an AudioRecord error code; the take ends with what was
				// written so far.
				if (read < 0) {
					break;
				}
				// The last chunk is cut short, so the data never exceeds MAX_DATA_BYTES.
				int count = (int) Math.min(read, MAX_DATA_BYTES - written);
				out.write(buffer, 0, count);
				written += count;
				if (written >= MAX_DATA_BYTES) {
					limitReached = true;
					break;
				}
			}
		} catch (IOException e) {
			Logger.ERROR(TAG, "recording failed", e);
		} finally {
			try {
				// The recorder is stopped and released on this thread in every case, including
				// after an IO error.
				recorder.stop();
			} catch (IllegalStateException e) {
				// not recording
			}
			recorder.release();
			try {
				// The header is rewritten with the bytes actually written, so the lengths match
				// the data even after an error.
				writeHeader(out, written);
				out.close();
			} catch (IOException e) {
				Logger.ERROR(TAG, "header not written", e);
			}
		}
		// Reported only when the cap ended the take and stopRecording was not called in the
		// meantime.
		if (limitReached && recording) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					owner.maxLengthReached();
				}
			});
		}
	}

	/**
	 * Ends the take and waits until the file is complete; a second call does nothing.
	 */
	public void stopRecording() {
		recording = false;
		Thread t = thread;
		thread = null;
		if (t != null) {
			try {
				// On return the loop's finally block has run, so the file is closed with its final
				// header.
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public String getCurrentOutputFilepath() {
		return currentOutputFilepath;
	}

	/**
	 * The 44-byte RIFF/WAVE header for dataLength bytes of PCM, at the start of the file.
	 */
	static void writeHeader(RandomAccessFile out, long dataLength) throws IOException {
		int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
		byte[] h = new byte[HEADER_SIZE];
		ascii(h, 0, "RIFF");
		// RIFF size is the file length minus 8: the 36 header bytes after this field plus the
		// data.
		int32(h, 4, 36 + dataLength);
		ascii(h, 8, "WAVE");
		ascii(h, 12, "fmt ");
		// fmt chunk size 16, followed by audio format 1 (PCM).
		int32(h, 16, 16);
		int16(h, 20, 1);
		int16(h, 22, CHANNELS);
		int32(h, 24, SAMPLE_RATE);
		// 88,200 bytes per second for this format.
		int32(h, 28, byteRate);
		// Block align: 2 bytes per sample frame.
		int16(h, 32, CHANNELS * BITS_PER_SAMPLE / 8);
		int16(h, 34, BITS_PER_SAMPLE);
		ascii(h, 36, "data");
		int32(h, 40, dataLength);
		long position = out.getFilePointer();
		out.seek(0);
		out.write(h);
		// Restores the write position but never inside the header; after the first call, at
		// position 0, writing continues at byte 44.
		out.seek(Math.max(position, HEADER_SIZE));
	}

	private static void ascii(byte[] h, int at, String s) {
		for (int i = 0; i < 4; i++) {
			h[at + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Little-endian, low byte first; bits above 32 are dropped.
	 */
	private static void int32(byte[] h, int at, long v) {
		for (int i = 0; i < 4; i++) {
			h[at + i] = (byte) (v >> (8 * i));
		}
	}

	private static void int16(byte[] h, int at, int v) {
		h[at] = (byte) v;
		h[at + 1] = (byte) (v >> 8);
	}
}
