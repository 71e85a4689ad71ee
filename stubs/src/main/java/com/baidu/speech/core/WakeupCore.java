package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.SpeechConstant;
import com.baidu.speech.asr.EventManagerWakeup;
import com.baidu.speech.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the native wake-up core ("WakeupCore"). On wp.start it checks each word of the
 * phrases in words against pocketsphinx's en-us dictionary, then reads the microphone that
 * MicrophoneServer serves for infile "2" from startPkgIndex and hands it to the keyword search of
 * pocketsphinx_continuous (-kws, one phrase a line; raw PCM on its standard input). It reports
 * WAKEUP.callback events (EventManagerWakeup.CORE_EVENTS numbers them): ready once listening, data
 * for each phrase spotted (the phrase as given, a wake-up sn, the 32 ms package where it ends),
 * an error (a word outside the dictionary, a failing microphone or search) and exit when the
 * session ends: after wp.stop, an error, or the end of the microphone's stream.
 * wak.kwd_volume (kwd.volume 0-3, the loudness of the speech to spot) sets the search's threshold
 * from 1e-40 (0: quiet speech, spotted readily) to 1e-10 (3), 1e-20 (2) until set; a running
 * search restarts with it. wak.kwd_log_level (kwd.loglevel) above 0 logs each line the search
 * prints.
 */
public class WakeupCore extends CoreStandIn {

    public static final String DICTIONARY = "/usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict";

    /** Error class 11 (wake-up): a word outside the dictionary, and a failing microphone or search. */
    public static final int ERROR_WORD = 11002;
    public static final int ERROR_ENGINE = 11001;

    /** A line of the search for a phrase spotted: the phrase, its start, its end, its probability. */
    private static final Pattern SPOTTED = Pattern.compile("(.+?)\\s+[0-9.]+\\s+([0-9.]+)\\s+[0-9.]+");

    private Session mSession;
    private volatile int mVolume = 2;
    private volatile int mLogLevel;

    public WakeupCore(Context context) {
        super(context);
    }

    @Override
    protected void handle(String name, BDSMessage message) throws InterruptedException {
        if (SpeechConstant.WAKEUP_START.equals(name)) {
            if (mSession != null) {
                mSession.mStopped = true;
                mSession.mThread.join();
            }
            mSession = new Session(params(message));
            mSession.mThread.start();
        } else if (SpeechConstant.WAKEUP_STOP.equals(name) && mSession != null) {
            mSession.mStopped = true;
            mSession = null;
        } else if ("wak.kwd_volume".equals(name)) {
            mVolume = Math.max(0, Math.min(3, params(message).optInt(SpeechConstant.WP_KWD_VOLUME, mVolume)));
        } else if ("wak.kwd_log_level".equals(name)) {
            mLogLevel = params(message).optInt(SpeechConstant.WP_KWD_LOGLEVEL, mLogLevel);
        }
    }

    /** Reports a WAKEUP.callback on the core's thread, so that events keep their order. */
    private void event(String name, Object... keyValues) {
        final List<Object> all = new ArrayList<Object>(Arrays.asList(SpeechConstant.CALLBACK_WAK_STATUS,
                Arrays.asList(EventManagerWakeup.CORE_EVENTS).indexOf(name)));
        all.addAll(Arrays.asList(keyValues));
        later(() -> report(SpeechConstant.WAKEUP_CALLBACK_NAME, null, all.toArray()));
    }

    private void error(int code, String desc) {
        event(SpeechConstant.CALLBACK_EVENT_WAKEUP_ERROR, SpeechConstant.CALLBACK_ERROR_DOMAIN, code / 1000,
                SpeechConstant.CALLBACK_ERROR_CODE, code, SpeechConstant.CALLBACK_ERROR_DESC, desc);
    }

    /** The first word of the phrases that the dictionary lacks, or null when it has them all. */
    static String outsideDictionary(List<String> phrases) throws IOException {
        Set<String> missing = new LinkedHashSet<String>();
        for (String phrase : phrases) {
            missing.addAll(Arrays.asList(phrase.split(" ")));
        }
        try (BufferedReader dictionary = Files.newBufferedReader(Paths.get(DICTIONARY), StandardCharsets.ISO_8859_1)) {
            String line;
            while (!missing.isEmpty() && (line = dictionary.readLine()) != null) {
                missing.remove(line.split(" ", 2)[0].replaceFirst("\\(\\d+\\)$", ""));
            }
        }
        return missing.isEmpty() ? null : missing.iterator().next();
    }

    /** One wake-up: the microphone to the keyword search, its spotted phrases to the listener. */
    private final class Session implements Runnable {
        private final Thread mThread = new Thread(this, "WakeupCore-session");
        private final JSONObject mParams;
        private final List<String> mWords = new ArrayList<String>();
        private final List<String> mPhrases = new ArrayList<String>();
        volatile boolean mStopped;

        Session(JSONObject params) {
            mParams = params;
            JSONArray words = params.optJSONArray(SpeechConstant.WP_WORDS);
            for (int i = 0; words != null && i < words.length(); i++) {
                mWords.add(words.optString(i));
                mPhrases.add(words.optString(i).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " "));
            }
        }

        @Override
        public void run() {
            Microphone microphone = null;
            Search search = null;
            try {
                String outside = outsideDictionary(mPhrases);
                if (outside != null) {
                    error(ERROR_WORD, "Wake-up word not in the en-us dictionary: " + outside);
                    return;
                }
                long pkgIndex = Math.max(0, mParams.optLong("startPkgIndex", 0));
                microphone = new Microphone("2", mParams, pkgIndex);
                int volume = mVolume;
                search = new Search(volume, pkgIndex);
                event(SpeechConstant.CALLBACK_EVENT_WAKEUP_READY);
                byte[] pkg = new byte[Microphone.PACKAGE];
                while (!mStopped && microphone.read(pkg)) {
                    if (volume != mVolume) {
                        search.close(true);
                        volume = mVolume;
                        search = new Search(volume, pkgIndex);
                    }
                    search.write(pkg);
                    pkgIndex++;
                }
                search.close(mStopped);
            } catch (IOException e) {
                if (!mStopped) {
                    error(ERROR_ENGINE, "Wake-up failed: " + e);
                }
            } finally {
                if (microphone != null) {
                    microphone.close();
                }
                if (search != null) {
                    search.close(true);
                }
                event(SpeechConstant.CALLBACK_EVENT_WAKEUP_STOPED);
            }
        }

        /** One run of pocketsphinx's keyword search over the packages from base on. */
        private final class Search {
            private final File mKws = File.createTempFile("wakeup", ".kws");
            private final Process mProcess;
            private final OutputStream mAudio;
            private final Thread mReader;
            private volatile boolean mDropped;

            Search(int volume, final long base) throws IOException {
                StringBuilder kws = new StringBuilder();
                for (String phrase : mPhrases) {
                    kws.append(phrase).append(" /1e-").append(40 - 10 * volume).append("/\n");
                }
                Files.write(mKws.toPath(), kws.toString().getBytes(StandardCharsets.UTF_8));
                mProcess = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-kws", mKws.getPath(),
                        "-time", "yes", "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
                mAudio = mProcess.getOutputStream();
                mReader = new Thread(() -> read(base), "WakeupCore-search");
                mReader.start();
            }

            void write(byte[] pkg) throws IOException {
                mAudio.write(pkg);
                mAudio.flush();
            }

            /**
             * Reads what the search prints: for each utterance its hypothesis, then a line "phrase
             * start end probability" (seconds from base) for each phrase spotted.
             */
            private void read(long base) {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        if (mLogLevel > 0) {
                            LogUtil.i(TAG, "pocketsphinx: " + line);
                        }
                        Matcher spotted = SPOTTED.matcher(line.trim());
                        int index = spotted.matches() ? mPhrases.indexOf(spotted.group(1)) : -1;
                        if (index >= 0 && !mDropped) {
                            long end = base + (long) (Double.parseDouble(spotted.group(2)) * 1000 / 32);
                            event(SpeechConstant.CALLBACK_EVENT_WAKEUP_SUCCESS, SpeechConstant.CALLBACK_WAK_WORD, mWords.get(index),
                                    SpeechConstant.CALL_BACK_WAK_DCI_WAK_SN, UUID.randomUUID().toString(),
                                    SpeechConstant.CALL_BACK_WAK_END_SEQ, (int) end);
                        }
                    }
                } catch (IOException e) {
                    LogUtil.w(TAG, "search output: " + e);
                }
            }

            /** Ends the search: dropped at once, or after it has handled the audio written. */
            void close(boolean drop) {
                mDropped |= drop;
                try {
                    mAudio.close();
                    if (drop) {
                        mProcess.destroy();
                    }
                    mReader.join();
                } catch (IOException | InterruptedException e) {
                    mProcess.destroy();
                }
                mKws.delete();
            }
        }
    }
}
