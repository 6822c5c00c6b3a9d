/*
 * Records microphone audio and writes it to a file as MP3. The constructor builds an AudioRecord
 * and a LAME-backed Encoder; startRecording then starts capture and a background thread that reads
 * 16-bit mono PCM, encodes each chunk and appends it to the file. stopRecording only clears the
 * volatile flag: the thread leaves its loop, flushes the encoder's remaining frames, then stops
 * and releases the recorder, closes the encoder and closes the file.
 */
package com.bravatro.thanks.touch.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bravatro.thanks.touch.lame.Encoder;
import com.bravatro.thanks.touch.log.Debug;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
	private static String LOG_TAG = AudioRecorder.class.getSimpleName();

	private AudioRecord mRecorder;

    private Encoder mEncoder;
	private short[] mBuffer;
    private byte[] mMp3buf;

    private File mOutFile;
	/**
	 * Written by the caller's thread and read by the writing thread on each loop pass, so volatile
	 * keeps the stop visible across threads.
	 */
	private volatile boolean mIsRecording = false;

  /**
   * CONSTANTS
   */
  public static final int NUM_CHANNELS = 1;
  public static final int SAMPLE_RATE = 44100;
  public static final int BITRATE = 128;
  public static final int QUALITY = 5;
  public static final int RECORD_SAMPLE_RATE = 44100;
  public static final int MODE = 1;

	static {
		// Runs once when the class is initialised, so the native library is loaded before the
		// constructor builds any Encoder.
		System.loadLibrary("mp3lame");
	}

	public AudioRecorder(File outFile){
		mOutFile = outFile;
		initRecorder();
	}

  /**
   * 녹음을 시작한다.
   */
	public void startRecording() {
		// A second call while recording is ignored, so only one writing thread runs at a time.
		if(!mIsRecording){
			mIsRecording = true;
			mRecorder.startRecording();
			startBufferedWrite();
		}
	}

  /**
   * 녹음을 종료한다.
   * The writing thread stops and releases the recorder once its last read returns.
   */
	public void stopRecording() {
		mIsRecording = false;
	}

  /**
   * 녹음을 초기화한다.
   */
	private void initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    // The minimum buffer size reported for 44100 Hz mono 16-bit input sets both the read chunk
    // length and the recorder's internal buffer.
    mBuffer = new short[bufferSize];

		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
	    		AudioFormat.ENCODING_PCM_16BIT, bufferSize);

    Encoder.Builder builder = new Encoder.Builder(RECORD_SAMPLE_RATE, NUM_CHANNELS, SAMPLE_RATE, BITRATE);
    builder.quality(QUALITY);
    mEncoder = builder.create();
	}

  /**
   * 녹음 데이터를 버퍼에 쓴다.
   */
	private void startBufferedWrite() {
		new Thread(new Runnable() {

			@Override
			public void run() {
        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mOutFile)));

            while (mIsRecording) {
                int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                // Sized as 1.25 bytes per sample plus 7200 bytes of headroom; for example, 1000
                // samples read gives 1250 + 7200 = 8450 bytes.
                mMp3buf = new byte[(int) (readSize * 1.25) + 7200];

                // A read of zero or a negative error code is skipped and the loop simply reads
                // again.
                if (readSize > 0) {
                    int encResult = mEncoder.encode(mBuffer, mBuffer, readSize, mMp3buf);

                    if (encResult > 0) {
                        output.write(mMp3buf, 0, encResult);
                    } else {
                        Debug.error("encode error:" + encResult);
                    }
                }
            }

            // The flush buffer is sized from the whole read buffer rather than the last read, so
            // it covers any frames still held by the encoder.
            mMp3buf = new byte[(int) (7200 + (mBuffer.length * 2 * 1.25))];
            int flushResult = mEncoder.flush(mMp3buf);

            if (flushResult > 0) {
                output.write(mMp3buf, 0, flushResult);
            }
        } catch(IOException e) {
            Debug.exception("startBufferedWrite:" + e.getMessage());
        } finally {
          // Runs on success and on error, so the recorder and encoder are freed even if writing
          // failed.
          mRecorder.stop();
          mRecorder.release();
          mEncoder.close();
          if (output != null) {
              try {
                  output.flush();
              } catch (IOException e) {
                  Debug.exception("startBufferedWrite:" + e.getMessage());
              } finally {
                  // Close sits in its own finally block, so the file is still closed when flush
                  // throws.
                  try {
                      output.close();
                  } catch (IOException e) {
                      Debug.exception("startBufferedWrite:" + e.getMessage());
                  }
              }
          }
				}
			}


		}).start();
	}
}
