/*
 * Turns two packetised input streams into per-side voice-activity state and beam output buffers,
 * and also fronts a native SDK loader. A caller picks a packet layout by calling processData with
 * a type above 1. That initialises EvadJni, sizes the packets in initProcess and starts one worker
 * thread. The worker waits until both streams hold a whole packet, reads each packet's trailing
 * energy, passes both energies to EvadJni.core and reads back a VAD value per side. A
 * start/continue/end state machine records segment begin and end offsets in public static fields,
 * and each packet's payload is copied behind an output header into the left and right
 * InputStreamBEAM buffers. setStop(true) ends the thread, and the thread's finally block closes
 * and clears the beam outputs.
 */
package com.baidu.speech.process;

import android.text.TextUtils;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.audio.BeamFileInputStream;
import com.baidu.speech.audio.InputStreamBEAM;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogFile;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ProcessAudioManager {
    public static final String TAG = "ProcessAudioManager";
    /**
     * Source set by initInfileInputStream and returned by getBeamStream; it stays null until then.
     */
    public static InputStream inputStreamBeam;
    /**
     * Beam outputs the worker writes into. getExtSourceLeft/Right create them lazily and resetBeam
     * sets them back to null, so the next session gets new instances.
     */
    public static InputStreamBEAM leftBeam, rightBeam;
    /**
     * Energy of the latest packet on each side, decoded from the packet tail by the worker thread.
     */
    public float energyLeft = 0, energyRight = 0;
    /**
     * Packet geometry set by initProcess before the worker starts. The worker sizes its buffers
     * from these once, at thread start.
     */
    private int arrayLengthin;
    private int arrayLengthout;
    private int beamLength;
    private int beamEnergyIndex;
    /**
     * Compared as a double against the gap between mLimit and the long maximum in addLimit.
     */
    private double maxLong = Math.pow(2, 63) - 1;
    /**
     * Running count of output bytes produced this session. initProcess zeroes it, and the worker
     * uses it as the begin and end marks of VAD segments.
     */
    private long mLimit = 0;
    /**
     * Casts mLimit to int first and then takes the remainder by 491520, because the cast binds
     * tighter than %.
     */
    private int getLimit() {

        return (int) mLimit % 491520;
    }

    /**
     * Adds one packet's output size. When the sum would come within addLimitSize of the long
     * maximum, mLimit is first folded to its remainder by 491520L so it cannot wrap. For example,
     * 491530 folds to 10 before the add. Below that point mLimit simply grows.
     */
    private void addLimit(long addLimitSize) {
        if ((maxLong - mLimit) <= addLimitSize) {
            mLimit = mLimit % 491520L;
            mLimit += addLimitSize;
        } else {
            mLimit += addLimitSize;
        }
    }
    /**
     * Number of left-side speech segments started since initProcess; the worker increments it on
     * each start from VAD 0 to a positive value.
     */
    public static long asrIndexLeft = 0;
    private int mVadLeft = 0;
    /**
     * Left segment marks: mLimit when speech started, the VAD value at that start, and mLimit at
     * the first packet where VAD is back at 0. The end mark is 0 while the segment is still open.
     */
    public static long mVadBeginPkgIndexLeft = 0;
    public static int mVadBeginPkgNumLeft = 0;
    public static long mVadEndPkgIndexLeft = 0;

    public static long asrIndexRight = 0;
    private int mVadRight = 0;
    public static long mVadBeginPkgIndexRight = 0;
    public static int mVadBeginPkgNumRight = 0;
    public static long mVadEndPkgIndexRight = 0;
    /**
     * Each of these names one of this class's static stream getters after a '#' prefix; the
     * matching get...Path methods return them unchanged.
     */
    private String infilePathBeam = "#com.baidu.speech.process.ProcessAudioManager.getBeamStream()";

    private String infilePathLeft = "#com.baidu.speech.process.ProcessAudioManager.getExtSourceLeft()";
    private String infilePathRight = "#com.baidu.speech.process.ProcessAudioManager.getExtSourceRight()";
    private String infilePathBeamLeft = "#com.baidu.speech.process.ProcessAudioManager.getBeamLeft()";
    private String infilePathBeamRight = "#com.baidu.speech.process.ProcessAudioManager.getBeamRight()";

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, under the JVM's
     * class-initialisation locking.
     */
    private static class ProcessAudioManagerHolder {
        private static final ProcessAudioManager INSTANCE =
                new ProcessAudioManager();
    }

    public static ProcessAudioManager getInstance() {
        return ProcessAudioManagerHolder.INSTANCE;
    }

    private boolean hasInit = false;


    /**
     * Returns null rather than an empty stream when the file cannot be read, since
     * readFileToByteArray reports failures as null.
     */
    public static ByteArrayInputStream retrieveByteArrayInputStream(String pathname) {
        final byte[] bytes = readFileToByteArray(pathname);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * True while a side waits for speech to start. The worker sets it false at the start of a
     * segment and never sets it back. Only the reset methods or initProcess reopen the side, so no
     * new segment starts on that side until then.
     */
    private boolean policyUploadLeft = true;
    private boolean policyUploadRight = true;

    public void resetPolicyUploadLeft() {
        LogUtil.e(TAG, "Beam,mic0,resetPolicyUploadLeft,policyUploadLeft=" + policyUploadLeft);
        this.policyUploadLeft = true;
    }

    public void resetUolicyUploadRight() {
        LogUtil.e(TAG, "Beam,mic1,resetPolicyUploadLeft,policyUploadRight=" + policyUploadRight);
        this.policyUploadRight = true;
    }

    /**
     * Reads the whole file in 256-byte chunks. Any exception, a missing file included, is printed
     * and the method returns null. The two streams are closed in nested finally blocks, so a
     * failure closing bos still lets fis be closed.
     */
    public static byte[] readFileToByteArray(String pathname) {
        final File file = new File(pathname);
        byte[] buffer = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[256];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            buffer = bos.toByteArray();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (null != fis) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return buffer;
    }


    /**
     * Returns the static field as is, so the result is null until initInfileInputStream has set
     * it.
     */
    public static InputStream getBeamStream() throws Exception {
        LogUtil.e(TAG, "InputStream getBeamStream");
        return inputStreamBeam;
    }

    public static InputStream getBeamLeft() throws Exception {
        LogUtil.e(TAG, "InputStream getBeamStream");
        return leftBeam;
    }

    public static InputStream getBeamRight() throws Exception {
        LogUtil.e(TAG, "InputStream getBeamStream");
        return rightBeam;
    }

    /**
     * Synchronized so concurrent callers share one lazily created left output. The true flag marks
     * the left side, and getExtSourceRight passes false. init runs once per instance, at creation.
     */
    public static synchronized InputStreamBEAM getExtSourceLeft() {
        LogUtil.e(TAG, "InputStream getExtSource");
        if (leftBeam == null) {
            leftBeam = new InputStreamBEAM(true);
            leftBeam.init();
        }
        return leftBeam;
    }

    public static synchronized InputStreamBEAM getExtSourceRight() {
        LogUtil.e(TAG, "InputStream getExtSource");
        if (rightBeam == null) {
            rightBeam = new InputStreamBEAM(false);
            rightBeam.init();
        }
        return rightBeam;
    }

    /**
     * Skips null entries and prints IOExceptions rather than throwing them, so every remaining
     * closeable is still closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty or null path selects the given stream; otherwise a BeamFileInputStream on the path
     * replaces it. If that file is missing, the exception is printed and inputStreamBeam keeps its
     * earlier value.
     */
    public void initInfileInputStream(InputStream inputStream, String pcmFilePath) {
        if (TextUtils.isEmpty(pcmFilePath)) {
            inputStreamBeam = inputStream;
        } else {
            try {
                inputStreamBeam = new BeamFileInputStream(pcmFilePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gates setStop: while this is false, setStop changes nothing.
     */
    private boolean isBeam = false;

    public boolean isBeam() {
        return isBeam;
    }

    public void setBeam(boolean beam) {
        isBeam = beam;
    }

    public long getWaitStreamTimeout() {
        return waitStreamTimeout;
    }

    public void setWaitStreamTimeout(long waitStreamTimeout) {
        this.waitStreamTimeout = waitStreamTimeout;
    }

    private boolean isReadFile = false;

    public boolean isReadFile() {
        return isReadFile;
    }

    public void setReadFile(boolean readFile) {
        isReadFile = readFile;
    }

    private long waitTime = 800;

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * Starts true so the first initProcess resets session state. The worker polls it between
     * packets.
     */
    private boolean isStop = true;

    public boolean isStop() {
        return isStop;
    }

    /**
     * Resets state only when stopped, so a call during a running session leaves counters and
     * packet sizes alone.
     */
    private void initProcess(int type) {
        LogUtil.e(TAG, "ProcessAudioManager initProcess " + isStop);
        if (this.isStop) {
            mLimit = 0;
            mVadLeft = 0;
            mVadRight = 0;
            asrIndexLeft = 0;
            asrIndexRight = 0;
            this.isStop = false;
            this.isReadFile = false;
            this.policyUploadLeft = true;
            this.policyUploadRight = true;

            mVadBeginPkgIndexLeft = 0;
            mVadBeginPkgNumLeft = 0;
            mVadEndPkgIndexLeft = 0;
            mVadBeginPkgIndexRight = 0;
            mVadBeginPkgNumRight = 0;
            mVadEndPkgIndexRight = 0;
            // Type 3 uses 64 beam bytes plus 56 compressed PCM bytes, and type 2 uses 64 and 0.
            // Any other type keeps the static sizes set before. With type 3 and the 4-byte energy,
            // arrayLengthin is 64 + 56 + 4 = 124, the energy starts at byte 120 and beamLength is
            // 120.
            if (type == 3) {
                InputStreamBEAM.PACKAGE_IN_BEAM = 4 * 4 * 4;
                InputStreamBEAM.PACKAGE_IN_PCM_COMPRESS = 14 * 4;
            } else if (type == 2) {
                InputStreamBEAM.PACKAGE_IN_BEAM = 4 * 4 * 4;
                InputStreamBEAM.PACKAGE_IN_PCM_COMPRESS = 0;
            }
            // each input packet carries beam + compressed pcm data followed by a 4-byte energy value
            arrayLengthin = InputStreamBEAM.PACKAGE_IN_BEAM + InputStreamBEAM.PACKAGE_IN_PCM_COMPRESS + InputStreamBEAM.PACKAGE_IN_ENERGY;
            // The energy sits in the last bytes of each packet, right after the payload.
            beamEnergyIndex = arrayLengthin - InputStreamBEAM.PACKAGE_IN_ENERGY;
            beamLength = InputStreamBEAM.PACKAGE_IN_BEAM + InputStreamBEAM.PACKAGE_IN_PCM_COMPRESS;
            // Output packets drop the energy and put PACKAGE_OUT_HEAD header bytes in front of the
            // payload.
            arrayLengthout = InputStreamBEAM.PACKAGE_IN_BEAM + InputStreamBEAM.PACKAGE_OUT_HEAD + InputStreamBEAM.PACKAGE_IN_PCM_COMPRESS;
        }
    }

    /**
     * Stopping interrupts the worker, which breaks any Thread.sleep in its wait loop. It also
     * drops the thread reference so a later processData can start a new thread. EvadJni.release
     * runs on every call made while isBeam is set, setStop(false) included.
     */
    public void setStop(boolean isStop) {
        if (isBeam) {
            try {
                this.isStop = isStop;
                LogUtil.e(TAG, "ProcessAudioManager setStop " + isStop);
                if (isStop && threadProcess != null) {
                    try {
                        threadProcess.interrupt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    threadProcess = null;
                    LogUtil.e(TAG, " stop threadProcess");
                }
                EvadJni.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private boolean enableAgc = false;

    public boolean isEnableAgc() {
        return enableAgc;
    }

    public void setEnableAgc(boolean enableAgc) {
        this.enableAgc = enableAgc;
    }

    public String getLeftPath() {
        return infilePathLeft;
    }

    public String getInfilePathBeam() {
        return infilePathBeam;
    }

    public String getRightPath() {
        return infilePathRight;
    }

    public String getBeamLeftPath() {
        return infilePathBeamLeft;
    }

    public String getBeamRightPath() {
        return infilePathBeamRight;
    }

    /**
     * Delegates to ProcessAudio.getSnr with the two sample arrays.
     */
    public float getQuality(short[] infileLeft, short[] outfileLeft) {
        return ProcessAudio.getSnr(infileLeft, outfileLeft);
    }


    /**
     * Type 1 goes to the two-stream overload, which only logs. Types above 1 start beam
     * processing, and 0 and below do nothing. Exceptions from the native setup are printed and not
     * rethrown.
     */
    public void processData(InputStream leftInputStream, InputStream rightInputStream, int type) throws Exception {
        LogUtil.e(TAG, " processData type " + type);
        if (type == 1) {
            processData(leftInputStream, rightInputStream);
        } else if (type > 1) {
            try {
                EvadJni.init();
                // Must run after EvadJni.init and before processDataBeam, because the worker sizes
                // its buffers from the lengths set here.
                initProcess(type);
                float version = EvadJni.getInfoVersion();
                LogUtil.e(TAG, "processData version" + version);
                processDataBeam(leftInputStream, rightInputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void processData(InputStream leftInputStream, InputStream rightInputStream) {
        LogUtil.e(TAG, "processData start ");

    }

    private long waitStreamTimeout = 2000;
    private String mFileName = "/sdcard/asr/input2";
    /**
     * Two-float buffers that getTwsUnpack refills for every packet; they are read only for
     * logging.
     */
    private float[] leftunpack = new float[2];
    private float[] rightunpack = new float[2];

    /**
     * Fetching both outputs here creates them, if needed, before the worker runs. Only one worker
     * runs at a time: if threadProcess is already set, this call starts nothing.
     */
    private void processDataBeam(final InputStream leftInputStream, final InputStream rightInputStream) {

        LogUtil.e(TAG, "processData creat ");
        final InputStreamBEAM leftBeamInstance = ProcessAudioManager.getExtSourceLeft();
        final InputStreamBEAM rightBeamInstance = ProcessAudioManager.getExtSourceRight();

        if (threadProcess == null) {
            LogUtil.e(TAG, "processData  start");
            threadProcess = new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("sdk_process_read");
                    // Buffers are allocated once per thread, from the sizes in force when the
                    // thread starts.
                    byte[] arrayLeft = new byte[arrayLengthin];
                    byte[] arrayRight = new byte[arrayLengthin];
                    byte[] outArrayLeft = new byte[arrayLengthout];
                    byte[] outArrayRight = new byte[arrayLengthout];
                    int lengthRight = 0, lengthLeft = 0;
                    int statusLeft = 0;
                    int statusRight = 0;
                    try {
                        LogUtil.e(TAG, "Beam,processData start  before while");
                        long waitTime = System.currentTimeMillis();
                        while(true) {
                            if (isStop) {
                                break;
                            }
                            // Polls up to 20 times with 1 ms sleeps until both streams hold a full
                            // packet. It then falls through to the drain loop, which may run zero
                            // times.
                            for (int i = 0; i < 20; i++) {
                                if (leftInputStream.available() >= arrayLengthin && rightInputStream.available() >= arrayLengthin) {
                                    break;
                                } else {
                                    Thread.sleep(1);
                                }
                            }
                            LogUtil.e(TAG, "processData  run");
                            // Reads in lockstep: a packet is taken from each side only when both
                            // have one waiting, so the two sides stay paired.
                            while (leftInputStream.available() >= arrayLengthin && rightInputStream.available() >= arrayLengthin) {
                                if (isStop) {
                                    break;
                                }
                                lengthLeft = leftInputStream.read(arrayLeft);
                                lengthRight = rightInputStream.read(arrayRight);
                                LogUtil.e(TAG, "processData  run lengthRight:" + lengthRight + "lengthLeft" + lengthLeft);
                                // The same four tail bytes are decoded both as a float energy and
                                // as an int, which getTwsUnpack expands into two floats.
                                energyLeft = Util.byte2float(arrayLeft,beamEnergyIndex);
                                energyRight = Util.byte2float(arrayRight,beamEnergyIndex);
                                final int unpackleft = Util.bytesToInt(arrayLeft,beamEnergyIndex);
                                final int unpackRight = Util.bytesToInt(arrayRight,beamEnergyIndex);
                                float[] energy = {energyLeft, energyRight};
                                // Both energies go to the native core together, and the per-side
                                // VAD values are read after it returns.
                                final int ret = EvadJni.core(energy, 1);
                                // mLimit is advanced before the state machine runs, so begin and
                                // end marks point at the end of the current packet's output.
                                addLimit(arrayLengthout);
                                mVadLeft = EvadJni.podLeftVad();
                                mVadRight = EvadJni.podRightVad();
                                EvadJni.getTwsUnpack(leftunpack,unpackleft);
                                EvadJni.getTwsUnpack(rightunpack,unpackRight);

                                if (SpeechConstant.isDebug) {
                                    String str = "evad_process data =" + leftunpack[0] + " " + leftunpack[1] + " " + rightunpack[0] + " " + rightunpack[1] + " ｜ process return = " + ret
                                            + "\nevad_vad1 result : " + mVadLeft
                                            + "\nevad_vad2 result : " + mVadRight + "\n";
                                    LogFile.getInstance().saveString(str);

                                }

                                // Status per side: 0 idle, 1 first packet of a segment, 2 speech
                                // continues, 3 speech ended but the segment is not yet reset. A
                                // negative VAD value matches no branch and keeps the previous
                                // status. For example, VAD values 0, 3, 3, 0, 0 with the policy
                                // open give statuses 0, 1, 2, 3, 3.
                                if (mVadLeft == 0 && policyUploadLeft) {
                                    statusLeft = 0;
                                } else if (mVadLeft > 0 && policyUploadLeft) {
                                    //保存起点信息，开始发
                                    asrIndexLeft++;
                                    mVadBeginPkgIndexLeft = mLimit;//evad
                                    mVadBeginPkgNumLeft = mVadLeft;
                                    mVadEndPkgIndexLeft = 0;
                                    policyUploadLeft = false;
                                    statusLeft = 1;
                                } else if (mVadLeft > 0 && !policyUploadLeft) {
                                    statusLeft = 2;
                                } else if (mVadLeft == 0 && !policyUploadLeft) {
                                    statusLeft = 3;
                                    // Records only the first packet of silence, so later silent
                                    // packets keep the same end mark.
                                    if (mVadEndPkgIndexLeft == 0) {
                                        mVadEndPkgIndexLeft = mLimit;
                                    }
                                }
                                LogUtil.d(TAG, "Beam,mic0:mVadLeft=" + mVadLeft + ",statusLeft=" + statusLeft + ",policyUploadLeft" + policyUploadLeft + ",mVadBeginPkgIndexLeft=" + mVadBeginPkgIndexLeft + ",mLimit=" + mLimit + ",postion:" + ret+"leftunpack:"
                                        + leftunpack[0] + "," + leftunpack[1]);
                                // The same state machine for the right side, with its own flag and
                                // marks.
                                if (mVadRight == 0 && policyUploadRight) {
                                    statusRight = 0;
                                } else if (mVadRight > 0 && policyUploadRight) {
                                    //保存起点信息，开始发
                                    asrIndexRight++;
                                    mVadBeginPkgIndexRight = mLimit;//evad
                                    mVadBeginPkgNumRight = mVadRight;
                                    mVadEndPkgIndexRight = 0;
                                    policyUploadRight = false;
                                    statusRight = 1;
                                } else if (mVadRight > 0 && !policyUploadRight) {
                                    statusRight = 2;
                                } else if (mVadRight == 0 && !policyUploadRight) {
                                    statusRight = 3;
                                    if (mVadEndPkgIndexRight == 0) {
                                        mVadEndPkgIndexRight = mLimit;
                                    }
                                }
                                LogUtil.d(TAG, "Beam,mic1:mVadRight=" + mVadRight + ",statusRight=" + statusRight + ",policyUploadRight" + policyUploadRight + ",mVadBeginPkgIndexRight=" + mVadBeginPkgIndexRight + ",mLimit=" + mLimit + ",postion:" + ret+"rightunpack:"
                                        + rightunpack[0] + "," + rightunpack[1]);
                                // Checks the static field rather than the captured instance. Once
                                // resetBeam clears it, the worker stops writing, even though
                                // leftBeamInstance still refers to the old object.
                                if (ProcessAudioManager.leftBeam != null) {
                                    // The payload goes after the header. The header bytes of the
                                    // output array are never written here, so they stay zero.
                                    System.arraycopy(arrayLeft, 0, outArrayLeft, InputStreamBEAM.PACKAGE_OUT_HEAD, beamLength);
                                    LogUtil.e(TAG, "Beam,mic0:mVadLeft=" + outArrayLeft.length + "");
                                    // Appends the whole output packet at the beam's current limit,
                                    // then advances that limit by the same amount.
                                    System.arraycopy(outArrayLeft, 0, leftBeamInstance.mBeamBufferData, leftBeamInstance.getLimit(), arrayLengthout);
                                    leftBeamInstance.addLimit(arrayLengthout);
                                }
                                if (ProcessAudioManager.rightBeam != null) {
                                    System.arraycopy(arrayRight, 0, outArrayRight, InputStreamBEAM.PACKAGE_OUT_HEAD, beamLength);
                                    System.arraycopy(outArrayRight, 0, rightBeamInstance.mBeamBufferData, rightBeamInstance.getLimit(), arrayLengthout);
                                    rightBeamInstance.addLimit(arrayLengthout);
                                }

                                waitTime = System.currentTimeMillis();
                                LogUtil.e(TAG, "startWaitTime" + waitTime);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "processData exception");
                        e.printStackTrace();
                    } finally {
                        // Runs on a normal stop and on an error alike. setStop(true) interrupts
                        // and clears threadProcess and releases EvadJni only when isBeam is set.
                        // The beam outputs are then closed and cleared, and both source streams
                        // are closed. Both are skipped once a newer session owns threadProcess.
                        if (threadProcess == null || threadProcess == Thread.currentThread()) {
                            setStop(true);
                            resetBeam();
                        }
                        ProcessAudioManager.closeQuietly(leftInputStream);
                        ProcessAudioManager.closeQuietly(rightInputStream);
                    }
                    LogUtil.e(TAG, "processData end  ");
                }
            });
            threadProcess.setName("threadProcess");
            threadProcess.start();
        }

    }

    /**
     * Closes and then stops each side, then nulls both static fields so getExtSourceLeft/Right
     * build fresh outputs next session.
     */
    private void resetBeam() {
        closeQuietly(leftBeam);
        closeQuietly(rightBeam);
        if (leftBeam != null) {
            leftBeam.stop();
        }
        if (rightBeam != null) {
            rightBeam.stop();
        }

        leftBeam = null;
        rightBeam = null;
    }

    /**
     * Clearing hasInit lets the next init() run the loader again.
     */
    public synchronized void reset() {
        this.hasInit = false;

        BDSSDKLoader.reset();
    }
    /**
     * Synchronized with init, reset and uninit, so a native run never overlaps a loader state
     * change.
     */
    public synchronized int run(short[] mic, short[] ref, short[] aec) {
        return BDSSDKLoader.run(mic, ref, aec);
    }
    /**
     * Delegates to EvadJni.clear.
     */
    public void clearPolicy(){
        EvadJni.clear();
    }
    public synchronized void uninit() {
        this.hasInit = false;

        BDSSDKLoader.uninit();
    }

    private Thread threadProcess;


    /**
     * Runs once until reset or uninit clears hasInit. A result of -1 triggers one uninit and a
     * retry, and hasInit becomes true whatever the second result is.
     */
    public synchronized void init() {
        LogUtil.e(TAG, "hasInit " + hasInit);
        if (hasInit) {
            return;
        }
        int ret = BDSSDKLoader.init();
        LogUtil.e(TAG, " hasInit result" + ret);
        if (ret == -1) {
            BDSSDKLoader.uninit();
            ret = BDSSDKLoader.init();
            LogUtil.e(TAG, "current hasInit result" + ret);
        }
        hasInit = true;
    }


}
