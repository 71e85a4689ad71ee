/*
 * Buffers audio bytes in a fixed ring for a reader: a producer fills mBeamBufferData and reports
 * each write through addLimit, and read copies bytes out only when the whole requested count is
 * available. init must run before either side, since it sizes the ring and zeroes both counters.
 * read waits briefly for data, copies across the ring's end in two pieces when needed, and returns
 * -1 once stop has been called.
 */
package com.baidu.speech.audio;

import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Ring buffer of audio bytes: the writer advances mLimit through addLimit and read advances
 * mPosition; both count bytes ever written or read, and the buffer index is the count modulo
 * mBeamBufferLength.
 */
public class InputStreamBEAM extends InputStream {

	private static String TAG = "InputStreamBEAM";
	//音频包大小
	public static int PACKAGE_IN_BEAM = 64;
	public static int PACKAGE_IN_PCM_COMPRESS = 56;
	//音频数据报头大小
	public static final int PACKAGE_OUT_HEAD = 2;
	//波形大小
	public static final int PACKAGE_IN_ENERGY = 4;
	//byte数据中的缓存BufferData
	public byte[] mBeamBufferData;
	public int mBeamBufferLength;
	private double maxLong = Long.MAX_VALUE;
	private long mLimit = 0;
	private long mPosition = 0;
	/**
	 * Counts 1 ms sleeps spent waiting; it carries over between calls until a full read resets it
	 * and only appears in the interrupt message.
	 */
	private int beamReadTimeOut = 0;
	private boolean isStop = false;
	private boolean mLeft = false;

	public void addLimit(long lens) {
		// Near Long.MAX_VALUE the counter is cut to its ring offset before adding, so the index
		// modulo the ring length stays the same.
		if (maxLong - mLimit <=lens) {
			mLimit %= mBeamBufferLength;
			mLimit += lens;
		} else {
			mLimit += lens;
		}
	}

	public int getLimit() {
		// The modulo is taken on the long limit, so a limit above Integer.MAX_VALUE still gives
		// its ring offset.
		return (int)(mLimit % mBeamBufferLength);
	}

	public InputStreamBEAM(boolean left) {
		mLeft = left;
		beamReadTimeOut = 0;
		isStop = false;
	}

	public void init() {
		int PACKAGE_LENGTH_BEAM =  PACKAGE_IN_BEAM + PACKAGE_OUT_HEAD + PACKAGE_IN_PCM_COMPRESS;
		// (64 + 2 + 56) * 2 * 32 = 7808 bytes.
		mBeamBufferLength = PACKAGE_LENGTH_BEAM*2 * 32;
		mBeamBufferData = new byte[mBeamBufferLength];
		mLimit = 0;
		mPosition = 0;

	}

	public void stop() {
		isStop = true;
	}

	@Override
	public int read() throws IOException {
		LogUtil.e(TAG, " InputStreamMine read()");
		throw new IOException("read not support");
	}

	@Override
	synchronized public int read(byte[] abuffer, int offset, int length) throws IOException {
		int alen = 0;
		if (mPosition >= mLimit) {
			// Waits at most 70 sleeps of 1 ms for the writer to move mLimit past mPosition.
			for (int i = 0; i< 70; i++) {
				if (mPosition < mLimit) {
					break;
				}
				try {
					Thread.sleep(1);
					beamReadTimeOut++;
				} catch (InterruptedException e) {
					LogUtil.printVoiceLog(TAG, e);
					throw new InterruptedIOException("beamReadTimeOut" +beamReadTimeOut + "error" + e);
				}
			}
		}
		// If fewer than length bytes are buffered, nothing is copied, mPosition stays put and the
		// call returns 0, or -1 after stop.
		if (mLimit - mPosition >= length) {
			beamReadTimeOut = 0;
			int p = (int)(mPosition % mBeamBufferLength);
			// Example: with the 7808-byte ring, mPosition 7800 and length 20 give p 7800, len1 8
			// from the tail and len2 12 from the start.
			int len1 = Math.min(length, mBeamBufferLength - p);
			int len2 = length - len1;
			LogUtil.e(TAG, "Beam, mBeamBufferData: " + mBeamBufferData.length + ",p=" + p + ",buffer="+abuffer.length + "off" + offset + ":len1:" + len1 + ", len2:" + len2);
			System.arraycopy(mBeamBufferData, p, abuffer, offset, len1);
			if (len2 > 0) {
				System.arraycopy(mBeamBufferData, 0, abuffer, offset + len1, len2);
			}
			alen = len1 + len2;
			if (maxLong - mPosition <= alen) {
				mLimit %= mBeamBufferLength;
				mPosition += alen;
			} else {
				mPosition += alen;
			}
		}

		// 暂停录音时,输出 -1
		if (isStop) {
			// Checked after the copy, so a read that advanced mPosition still returns -1 once
			// stopped.
			return -1;
		}
		return alen;
	}
}
