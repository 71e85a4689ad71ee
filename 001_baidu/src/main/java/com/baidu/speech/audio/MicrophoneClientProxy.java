/*
 * Pumps audio from a DataInputStream to a socket's output stream on its own thread until a read
 * fails or times out. setSource must be called before executeThread, since run reads from mIn and
 * writes to mSocketWrap. mInfile selects the path: "micDouble" uses 2048-byte chunks, "2" and "1"
 * use 1024-byte mBuffer, and any other value uses 1024-byte bufferLeft with optional HPF or DRC
 * processing. Every read is submitted to a second executor with a 2-second limit. Any exception
 * ends the loop, sends a 6-byte end marker, and releaseClientProxy closes the streams and shuts
 * down both executors.
 */
package com.baidu.speech.audio;

import android.media.AudioFormat;
import android.text.TextUtils;

import com.baidu.speech.audio.MicrophoneServer.SocketWrap;
import com.baidu.speech.process.ProcessAudioManager;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.audioproc.HPFManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MicrophoneClientProxy implements Runnable {

	private static final String TAG = MicrophoneClientProxy.class.getSimpleName();

	private String mInfile = "";
	private int mAudioSource = 0;
	private int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	private long mStartAudioPkgIndex = 0;
	private boolean mIsMulti = false;

	private InputStream mSource = null;
	private SocketWrap mSocketWrap = null;
	private DataInputStream mIn = null;
	/**
	 * Runs run() itself; mReadExecutor below runs each blocking read so it can be given a time
	 * limit.
	 */
	private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Set on any failure; it ends the loop and is never cleared.
	 */
	private boolean runError = false;
	private byte[] mBuffer, bufferLeft, bufferDouble;
	private Future<Integer> future;
	private ExecutorService mReadExecutor = Executors.newSingleThreadExecutor();

	public String getInfile() {
		return mInfile;
	}

	public int getAudioSource() {
		return mAudioSource;
	}

	public int getChannelConfig() {
		return mChannelConfig;
	}

	public long getStartAudioPkgIndex() {
		return mStartAudioPkgIndex;
	}

	public SocketWrap getSocketWrap() {
		return mSocketWrap;
	}

	public DataInputStream getIn() {
		return mIn;
	}

	public void setIn(DataInputStream in) {
		mIn = in;
	}

	public MicrophoneClientProxy(String infile, int channelConfig, int audioSource, long startAudioPkgIndex, boolean isMulti) {
		mInfile = infile;
		mChannelConfig = channelConfig;
		mAudioSource = audioSource;
		mStartAudioPkgIndex = startAudioPkgIndex;
		mIsMulti = isMulti;
	}

	/**
	 * 采集器的源
	 */
	public void setSource(InputStream source, SocketWrap sktWrap) {
		mSource = source;
		mIn = new DataInputStream(mSource);
		mSocketWrap = sktWrap;
	}

	/**
	 * 执行启动线程
	 */
	public void executeThread() {
		mThreadExecutor.execute(this);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("sdk_rd_rw" + mInfile);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		try {
			LogUtil.i(TAG, "MicrophoneServer run ......");
			// A one-element array lets the anonymous Callable pass the read length back, because a
			// local int it captures cannot be assigned.
			int[] len = {-1}; // 长度
			if ("micDouble".equals(mInfile)) {
				bufferDouble = new byte[2 * 1024];//2048 一次最多能读这么多数据
			} else if ("2".equals(mInfile)) {
				initArrayAndStatus("MIC_WAKEUP");
			} else if ("1".equals(mInfile)) {
				initArrayAndStatus("MIC_ASR");
			} else {
				bufferLeft = new byte[1024];
				initArrayAndStatus("feed");
			}
			while (!runError) {
				LogUtil.v(TAG, "runError=" + runError);
				// Each read runs on a second executor so it can be given a time limit; the feed path
				// reads 1024-byte chunks into bufferLeft.
				future = mReadExecutor.submit(new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						Thread.currentThread().setName("sdk_rd_ms_read_" + mInfile);
						if ("micDouble".equals(mInfile)) {
							mIn.readFully(bufferDouble, 0, bufferDouble.length);
							len[0] = bufferDouble.length;
						} else if ("2".equals(mInfile)) {
							mIn.readFully(mBuffer, 0, mBuffer.length);
							len[0] = mBuffer.length;
						} else if ("1".equals(mInfile)) {
							mIn.readFully(mBuffer, 0, mBuffer.length);
							len[0] = mBuffer.length;
						} else {
							mIn.readFully(bufferLeft, 0, bufferLeft.length);
							len[0] = bufferLeft.length;
						}
						return len[0];
					}
				});
				// After 2000 ms this throws TimeoutException, which is caught below and ends the
				// pump in the same way as a failed read.
				future.get(2000, TimeUnit.MILLISECONDS);
				int readLen = len[0] ;
				if (readLen == 0) {
					LogUtil.e(TAG, "mic read readLen: " + readLen);
					continue;
				}
				LogUtil.v(TAG, "mic writeLen: " + readLen);
				
				OutputStream out = mSocketWrap.getOutputStream();
				// The chunk is written out only when the length is not negative; a negative length
				// sets runError and throws to reach the end-marker path.
				if (len[0] < 0) {
					LogUtil.e(TAG, "out Exception end of data mInfile : " + mInfile);
					runError = true;
					throw new Exception("end of data");
				} else {
					if ("micDouble".equals(mInfile)) {
						out.write(bufferDouble, 0, len[0]);
					} else if ("2".equals(mInfile)) {
						out.write(mBuffer, 0, len[0]);
					} else if ("1".equals(mInfile)) {
						out.write(mBuffer, 0, len[0]);
					} else {
						// HPF is checked first, so DRC runs only when HPF is off and AGC is on;
						// each processed result is written with the chunk's length, 1024.
						if (HPFManager.getInstance().getEnableHpf()) {
							byte[] tempData = HPFManager.getInstance().process(bufferLeft);
							out.write(tempData, 0, len[0]);
						} else if (ProcessAudioManager.getInstance()
								.isEnableAgc()) {
							LogUtil.e(TAG, "isEnableAgc len[0] : " + len[0]);
							byte[] outResultTmp = HPFManager.getInstance().processDrc(bufferLeft, 0, len[0]);
							out.write(outResultTmp, 0, len[0]);
						} else {
							out.write(bufferLeft, 0, len[0]);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "out Exception send error code : " + mInfile);
			e.printStackTrace();
			runError = true;
			byte[] endMarker;
			try {
				final OutputStream out = mSocketWrap.getOutputStream();
				// The marker's first byte is 0 for an empty mInfile and 1 otherwise; the remaining
				// five bytes are zero.
				if (TextUtils.isEmpty(mInfile)) {
					endMarker = new byte[]{0, 0, 0, 0, 0, 0};
				} else {
					endMarker = new byte[]{1, 0, 0, 0, 0, 0};
				}
				out.write(endMarker, 0, endMarker.length);
			} catch (Exception ex) {
                LogUtil.printVoiceLog(TAG, ex);
				ex.printStackTrace();
			}
		} finally {
			// Runs on every exit, including after the end marker is written.
			releaseClientProxy();
		}
	}
	
	/**
	 * Each close has its own try block, so one failure does not skip the rest. Both executors are
	 * shut down here.
	 */
	public void releaseClientProxy() {
		// Each close has its own try block, so a failure in one still lets the later closes and
		// both executor shutdowns run.
		try {
			mSocketWrap.getOutputStream().close();
		} catch (Exception e) {
			e.printStackTrace();
            LogUtil.printVoiceLog(TAG, e);
		}
		try {
			mSocketWrap.close();
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "mSocketWrap close exception msg. " + e.getMessage());
		}
		LogUtil.i(TAG, "mRemoteOutputStreams.clear proxy: " + this);
		try {
			if(mIn != null){
			    LogUtil.i(TAG, "mIn.close().....");
				mIn.close();
				mIn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(TAG, "mIn.close().....exception");
		}
		if (mThreadExecutor != null && !mThreadExecutor.isShutdown()) {
			mThreadExecutor.shutdownNow();
		}
		// shutdownNow interrupts a read that may still be blocked on the read executor.
		mReadExecutor.shutdownNow();
	}

	private void initArrayAndStatus(String source) {
		mBuffer = new byte[1024]; // 一次最多能读这么多数据
		LogUtil.i(TAG, "MicrophoneServer initArrayAndStatus，from: " + source + ",runError=" + runError);
	}

	private void sendDataToNative(OutputStream out, SocketWrap skt) throws IOException {
	}

	public boolean isMulti() {
		return mIsMulti;
	}
}
