/*
 * Holds the text keys and small integer codes that the speech recognition, wakeup, upload,
 * event-post and update code share. Command names are sent in, event names are reported back, and
 * other keys index configuration maps and callback payloads; the integer groups pick modes,
 * strategies, transports and audio formats. Declares only static fields and no methods, so no
 * state flows through it beyond the four fields left non-final (PUBLIC_DECODER, isDebug,
 * DCS_THIRD_DATA_LEN, DCS_EVENT_DATA_LEN), which any code can change for the whole process.
 * Several keys carry identical text, so where they index one map they read and write the same
 * entry.
 */
package com.baidu.speech;

/**
 * Most members are final fields with constant initializers, which Java treats as constant
 * variables: a class that reads one keeps the value it had when that class was built, so changing
 * a value here reaches readers only once they are rebuilt too. The non-final fields are read at
 * run time instead.
 */
public class SpeechConstant {

    /**
     * Full and short SDK names; both are plain strings with no use of each other.
     */
    public static final String SDK_NAME = "speech-asr";
    public static final String SDK_NAME_SIMPLE = "asr";

    public static final String VERSION_NAME = "4.8.3.289";
    public static final String VERSION_NAME_QA = VERSION_NAME + "_6";

    /*
     * 设置应用的产品名称，会设置UA字段。
     */
    public static final String PRODUCT_NAME = "openplatform";

    /**
     * The three engine type codes 0, 1 and 2 are distinct ints, so one int can name exactly one of
     * wakeup, recognition or microphone.
     */
    public static final int TYPE_WAKEUP = 0x00;

    public static final int TYPE_ASR = 0x01;

    public static final int TYPE_MIC = 0x02;

    /**
     * Microphone commands are in the present tense; the matching events further down use the past
     * tense ("mic.started", "mic.stopped"), so command and event never collide as strings.
     */
    public static final String MIC_START = "mic.start";

    public static final String MIC_STOP = "mic.stop";

    /**
     * Same text as TYPE_REQUIRED_ASR_START, so a comparison against either field matches the same
     * name.
     */
    public static final String ASR_START = "asr.start";

    public static final String ASR_CONFIG = "asr.config";

    public static final String ASR_STOP = "asr.stop";

    /**
     * ASR_PAUSE and ASR_RESUME hold the same text as CALLBACK_EVENT_ASR_PAUSE and
     * CALLBACK_EVENT_ASR_RESUME, and ASR_CANCEL matches CALLBACK_EVENT_ASR_CANCEL, so a name alone
     * can't tell a sent command from a reported event.
     */
    public final static String ASR_PAUSE = "asr.pause";

    public final static String ASR_RESUME = "asr.resume";

    public final static String ASR_MUTE = "asr.mute";

    public final static String ASR_UNMUTE = "asr.unmute";

    public static final String ASR_CANCEL = "asr.cancel";

    /**
     * The five player commands share the "asr.player." prefix and differ only in the last word.
     */
    public static final String ASR_CMD_PLAYER_START = "asr.player.start";

    public static final String ASR_CMD_PLAYER_DATA = "asr.player.data";

    public static final String ASR_CMD_PLAYER_STOP = "asr.player.stop";

    public static final String ASR_CMD_PLAYER_PAUSE = "asr.player.pause";

    public static final String ASR_CMD_PLAYER_RESUME = "asr.player.resume";

    /**
     * Keyword engine load and unload commands sit under "asr.kws.", while the wakeup engine uses
     * "wp.load" and "wp.unload" below.
     */
    public static final String ASR_KWS_LOAD_ENGINE = "asr.kws.load";

    public static final String ASR_KWS_UNLOAD_ENGINE = "asr.kws.unload";

    public static final String ASR_UPLOAD_WORDS = "asr.upload.words";

    public static final String ASR_UPLOAD_CANCEL = "asr.upload.cancel";

    public static final String ASR_DEC_REQUEST = "asr.dec.request";

    /**
     * The text of this key ends in ".int"; that ending is part of the key, so dropping it gives a
     * different key.
     */
    public static final String RECONNECT_NUM = "reconnect.int";

    public static final String RECONNECT_ASR = "reconnect.asr";

    /**
     * The four wakeup commands start with "wp."; WAKEUP_KWD_CONFIG below uses "kwd." instead.
     */
    public static final String WAKEUP_START = "wp.start";

    public static final String WAKEUP_STOP = "wp.stop";

    public static final String WAKEUP_LOAD_ENGINE = "wp.load";

    public static final String WAKEUP_UNLOAD_ENGINE = "wp.unload";

    /**
     * Does not follow the "wp." prefix of the other wakeup commands; match it by its full text.
     */
    public static final String WAKEUP_KWD_CONFIG = "kwd.dy_config";

    public static final String ASR_UPLOAD_CONTRACT = "asr.upload.contract";

    public static final String WP_DEFINED_WORDS = "defined-words";

    public static final String WP_AKS_KEYWORD = "aks.keyword";

    public static final String ONESHOT_VAD_MODE = "oneshot_vad_mode";

    /**
     * Uploader and event-post commands each come as a start and a cancel; only event-post adds a
     * data command.
     */
    public static final String UPLOADER_START = "uploader.start";

    public static final String UPLOADER_CANCEL = "uploader.cancel";

    public static final String UPLOADER_AUDIO_BEAM = "uploader.audio.beam";

    public static final String EVENTPOST_START = "eventpost.start";

    public static final String EVENTPOST_DATA = "eventpost.data";

    public static final String EVENTPOST_CANCEL = "eventpost.cancel";

    // ************************** EVENT ****************************

    public final static String CALLBACK_EVENT_MIC_START = "mic.started";

    /**
     * The field name reads STOPED while the text is "mic.stopped"; go by the text when matching.
     */
    public final static String CALLBACK_EVENT_MIC_STOPED = "mic.stopped";

    /**
     * Equal to ASR_START, so both names refer to one command string.
     */
    public final static String TYPE_REQUIRED_ASR_START = "asr.start";

    public final static String CALLBACK_EVENT_ASR_READY = "asr.ready";

    public final static String CALLBACK_EVENT_ASR_BEGIN = "asr.begin";

    public final static String CALLBACK_EVENT_ASR_OPEN = "asr.open";

    public final static String CALLBACK_EVENT_ASR_AUDIO = "asr.audio";

    public final static String CALLBACK_EVENT_ASR_VOLUME = "asr.volume";

    public final static String CALLBACK_EVENT_ASR_END = "asr.end";

    public final static String CALLBACK_EVENT_ASR_REJECT = "asr.reject";

    public final static String CALLBACK_EVENT_ASR_PARTIAL = "asr.partial";

    public final static String CALLBACK_EVENT_ASR_EOF = "asr.eof";

    public final static String CALLBACK_EVENT_ASR_FINISH = "asr.finish";

    public final static String CALLBACK_EVENT_ASR_EXIT = "asr.exit";

    /**
     * Equal to the ASR_CANCEL command text declared above.
     */
    public final static String CALLBACK_EVENT_ASR_CANCEL = "asr.cancel";

    public final static String CALLBACK_EVENT_ASR_PAUSE = "asr.pause";

    public final static String CALLBACK_EVENT_ASR_RESUME = "asr.resume";

    /**
     * TTS playback events live under "tts." even though the recognition side reports them.
     */
    public final static String CALLBACK_EVENT_TTS_FIRST_PLAYED = "tts.first.played";

    public final static String CALLBACK_EVENT_TTS_END_PLAYED = "tts.end.played";

    public final static String CALLBACK_EVENT_TTS_PAUSED_BY_PARTIAL = "tts.paused.by.partial";

    public final static String CALLBACK_EVENT_TTS_PLAYED_WORDS = "tts.played.words";

    public final static String CALLBACK_EVENT_ASR_ERROR = "asr.error";

    public final static String CALLBACK_EVENT_ASR_LOADED = "asr.loaded";

    public final static String CALLBACK_EVENT_ASR_UNLOADED = "asr.unloaded";

    public final static String CALLBACK_EVENT_ASR_SERIALNUMBER = "asr.sn";

    public final static String CALLBACK_EVENT_ASR_LOG = "asr.log";

    public final static String CALLBACK_EVENT_UPLOAD_COMPLETE = "asr.upload.complete";

    public final static String CALLBACK_EVENT_ASR_LONG_SPEECH = "asr.long-speech.finish";

    /**
     * Listener names share the ".callback" ending and differ only in the upper-case prefix; the
     * field name is spelled with a lower-case k and must be used as it stands.
     */
    public final static String ASR_CALLBACk_NAME = "ASR.callback";

    public final static String CALLBACK_ASR_WAKEUPRESULT = "asr.oneline-wakeup";

    public final static String CALLBACK_ASR_TTS_RESULT = "asr.tts-result";

    public final static String WAKEUP_CALLBACK_NAME = "WAKEUP.callback";

    public final static String UPLOAD_CALLBACK_NAME = "UPLOAD.callback";

    public final static String DCSEVENTPOST_CALLBACK_NAME = "DCSEVENTPOST.callback";

    /**
     * Payload keys under "cb." end in a type word such as ".int" or ".string"; the full text,
     * ending included, is the key.
     */
    public final static String CALLBACK_ASR_STATUS = "cb.asr.status.int";

    public final static String CALLBACK_ASR_DECTYPE = "cb.asr.dec_type.int";

    public final static String CALLBACK_ASR_SN_INDEX = "cb.asr.sn_index.int";

    public final static String CALLBACK_ASR_ENGINE_TYPE = "cb.asr.engine.type.int";

    public final static String CALLBACK_ASR_RETRY = "cb.asr.asr_retry.int";

    public final static String CALLBACK_ASR_SN = "cb.asr.sn.string";

    public final static String CALLBACK_ASR_LEVEL = "cb.asr.level.int";

    public final static String CALLBACK_ASR_RESULT = "cb.asr.result.string";

    public final static String CALLBACK_ASR_ORI_AUD_TYPE = "cb.asr.ori.aud.int";

    public final static String CALLBACK_UPLOAD_RESULT = "cb.upload.result.string";

    /**
     * Uses the "wakeup_param_key_" form rather than "cb.", unlike the neighbouring callback keys.
     */
    public final static String CALLBACK_WP_ENGINE_TYPE = "wakeup_param_key_engine_type.int";

    public final static String CALLBACK_WAK_STATUS = "cb.wak.status.int";

    public final static String CALLBACK_WAK_RESULT = "cb.wak.result.string";

    /**
     * Same text as CALL_BACK_WAK_WAKEUP_WORDS, so both fields read one payload entry.
     */
    public final static String CALLBACK_WAK_WORD = "wakeup_param_key_wakeup_word.string";

    /**
     * Error domain and code keys end in "int16_t" while the description key ends in "string".
     */
    public final static String CALLBACK_ERROR_DOMAIN = "cb.error.domain.int16_t";

    public final static String CALLBACK_ERROR_CODE = "cb.error.code.int16_t";

    public final static String CALLBACK_ERROR_DESC = "cb.error.desc.string";

    public final static String CALLBACK_USE_HOTFIX = "cb.wak.hotfix.bool";

    /**
     * The three VAD keys each end in a different type word: ".int", ".string", ".int".
     */
    public final static String CALLBACK_VAD_DETECT_STATUS = "cb.vad.detect.status.int";

    public final static String CALLBACK_VAD_PACKAGE_NUM = "cb.vad.package.num.string";

    public final static String CALLBACK_VAD_DIRECTION = "cb.vad.direction.int";

    public final static String CALLBACK_ASR_SEND_AUDIO_TOTAL_LEN = "cb.asr.send.audio.total.len.int";

    // oneshot声控返回

    public final static String SOUND_START = "sound_start";

    public final static String SOUND_END = "sound_end";

    public final static String SOUND_SUCCESS = "sound_success";

    public final static String SOUND_ERROR = "sound_error";

    public final static String SOUND_CANCEL = "sound_cancel";

    /**
     * The wakeup result keys from here on mix the "wakeup_param_key_" and "cb.wak." forms; each
     * must be matched by its full text.
     */
    public final static String CALLBACK_WAK_STATUS_CODE = "wakeup_param_key_wakeup_code.int";

    public final static String CALLBACK_WAK_FRAMELEN = "wakeup_param_key_retrospective_length.int";

    public final static String CALLBACK_WAK_OFFSET = "audio.package.tag.int";

    public final static String CALLBACK_WAK_TIME = "wakeup_param_key_wakeup_time.string";

    public final static String CALLBACK_WAK_PACKAGE_BEFORE_BOUNDARY = "wakeup_param_pacakge_before_boundary.int";

    /**
     * The only wakeup key here that ends in "int32_t".
     */
    public final static String CALLBACK_WAK_BACKTRACK_TIME = "cb.wak.backtrack.int32_t";

    public final static String CALLBACK_WAK_ONESHOT = "wakeup_param_key_oneshot_code.int";

    // 命中的码字的位置，索引从0开始
    public final static String CALLBACK_WAK_LOCATION = "wakeup_param_key_wakeup_location.int";

    // 命中码字的分数
    public final static String CALLBACK_WAK_SCORE = "wakeup_param_key_wakeup_score.float";

    /**
     * The key text itself contains "vector<int>"; angle brackets included, it has to match
     * exactly.
     */
    public static final String CALL_BACK_WAK_FRAMES = "wakeup_param_key_wakeup_start_end_frames.vector<int>";

    public static final String CALL_BACK_WAK_ENERGY = "wakeup_param_key_wakeup_energy.float";

    public final static String CALL_BACK_WAK_WAKEUP_WORDS = "wakeup_param_key_wakeup_word.string";

    /**
     * Same text as CALL_BACK_WAK_DCI_WAK_SN further down, so the two fields name one entry.
     */
    public final static String CALL_BACK_WAK_DCI_WAKEUP_SN = "wakeup_param_key_dci_wakeup_sn.string";

    public final static String CALL_BACK_WAK_ENGIN_MODEL = "wakeup_param_key_wakeup_engine.int";

    // 使能feed的stoptime
    public final static String CALLBACK_WAK_STOP_TIME_JAVA = "wakeup_param_key_time_stop.string";

    // 唤醒SN号
    public final static String CALL_BACK_WAK_DCI_WAK_SN = "wakeup_param_key_dci_wakeup_sn.string";

    // 唤醒JSON串
    public final static String CALL_BACK_WAK_DCI_RESULT = "wakeup_param_key_wakeup_dci.string";

    // 唤醒最后一帧编号
    public final static String CALL_BACK_WAK_END_SEQ = "wakeup_param_key_wakeup_end_seq.int";

    // 唤醒码字索引
    public final static String CALL_BACK_WAK_INDEX = "wakeup_param_key_wakeup_index.int";

    // 唤醒命令词到达IExternalModule的时间
    public final static String CALL_BACK_WAK_TIME_IN_SINK = "wakeup_param_key_wakeup_time_in_sink.string";

    // mic调用接口 tcp or udp
    public static final String MIC_PARAM_KEY_SOCKET_TYPE = "mic_param_key_socket_type.int";

    // ************************* eventCallback *****************************

    public final static String CALLBACK_EVENT_WAKEUP_STARTED = "wp.enter";

    /**
     * The field names say STARTED and STOPED, while the texts are "wp.enter" and "wp.exit"; match
     * by the text.
     */
    public final static String CALLBACK_EVENT_WAKEUP_READY = "wp.ready";

    public final static String CALLBACK_EVENT_WAKEUP_STOPED = "wp.exit";

    public final static String CALLBACK_EVENT_WAKEUP_LOADED = "wp.loaded";

    public final static String CALLBACK_EVENT_WAKEUP_UNLOADED = "wp.unloaded";

    public final static String CALLBACK_EVENT_WAKEUP_ERROR = "wp.error";

    /**
     * The success event's text is "wp.data", not a word containing "success".
     */
    public final static String CALLBACK_EVENT_WAKEUP_SUCCESS = "wp.data";

    public final static String CALLBACK_EVENT_WAKEUP_DAT_UPDATE = "wp.dat.update";

    public final static String CALLBACK_EVENT_WAKEUP_ANGLE = "wp.angle";

    public final static String CALLBACK_EVENT_WAKEUP_DCI = "wp.dci";

    public final static String CALLBACK_EVENT_WAKEUP_PKG_INDEX = "wp.pkg.index";

    public final static String CALLBACK_EVENT_WAKEUP_ONESHOT = "wp.oneshot";

    /**
     * Has no "wp." prefix, unlike the wakeup events around it.
     */
    public final static String ONLINEWAKEUP_TIMEOUT = "onlinewakeup_timeout";

    public final static String CALLBACK_EVENT_WAKEUP_AUDIO = "wp.audio";

    public final static String CALLBACK_EVENT_WAKEUP_VOLUME = "wp.volume";

    /**
     * Event text "uploader.finish" shares the "uploader." prefix with the UPLOADER_START and
     * UPLOADER_CANCEL commands, but differs from both in its last word.
     */
    public final static String CALLBACK_EVENT_UPLOAD_FINISH = "uploader.finish";

    public final static String CALLBACK_EVENT_WAKEUP_KWD_CONFIG = "wp.kwd-config";

    public final static String CALLBACK_EVENT_ALG_ERROR = "wp.alg-error";

    // DCS 事件post callback
    public final static String CALLBACK_EVENT_DCS_START = "dcs.start";

    /**
     * The DCS events follow a start, partial, finish and error sequence of names under "dcs.".
     */
    public final static String CALLBACK_EVENT_DCS_PARTIAL = "dcs.partial";

    public final static String CALLBACK_EVENT_DCS_FINISH = "dcs.finish";

    public final static String CALLBACK_EVENT_DCS_ERROR = "dcs.error";

    // ************************* params ************************************

    public final static String CALLBACK_EVENT_MSG_CONCECT = "msg.concect";

    /**
     * The field name says CONCECT and its text "msg.concect" keeps the same spelling, so the two
     * agree.
     */
    public final static String CALLBACK_EVENT_MIC_CHANGED_RESULT = "msg.micchanged";

    /**
     * 日志参数 补充: 这个key还没去除
     */
    public static final String LOG_LEVEL = "log_level";

    /**
     * Wakeup logging has its own key beside LOG_LEVEL, and LOG_LEVEL_AEC and VAD_LOG_LEVEL below
     * add two more.
     */
    public final static String LOG_LEVEL_WAKEUP = "log_level_wakeup";

    /**
     * oneshot 压缩传输所有命令词
     */
    public static final String ENABLE_ASR_HELPER = "enable_asr_help";

    /**
     * 声控日志
     */
    public final static String LOG_LEVEL_AEC = "log_level_aec";

    /**
     * 多通道传输，mic 麦在左声道
     */
    public final static String ENABLE_AUDIO_STEREO = "enable_audio_stereo";

    /**
     * 语种
     */
    public static final String LANGUAGE = "language";

    /**
     * Separate from LANGUAGE: this one carries the "decoder-offline." prefix.
     */
    public static final String DEC_OFFLINE_LANGUAGE = "decoder-offline.language";

    public static final String CONTACT = "contact";

    /**
     * 语音识别的音频来源
     */
    public static final String VAD = "vad";

    /**
     * VAD source codes are -1, 1, 2 and 3; no constant here takes 0.
     */
    public static final int VAD_TOUCH = -1; // 按键说话。

    public static final int VAD_MODEL = 1; // VAD模型 为默认

    public static final int VAD_DNN = 2; // 使用声控模型。

    public static final int VAD_DOAVAD = 3; // 使用阵列VAD

    /**
     * Key for the VAD type, distinct from the "vad" key above even though both concern VAD.
     */
    public static final String VAD_TYPE = "asr_param_key_vad_type.int";

    /**
     * 录音采样率，目前LMR使用这个参数，ASR暂时使用这个参数。
     */
    public static final String SAMPLE_RATE = "sample";

    /**
     * Two separate keys for the sample rate, "sample" and "audio.sample"; a value set under one is
     * not seen under the other.
     */
    public static final String AUDIO_SAMPLE_RATE = "audio.sample";

    /**
     * 音频通道个数，1表示单通道
     */
    public static final String CHANNEL_CONFIG = "audio.channel.config";

    /**
     * pam是百度自定义pb序列化数据格式。通过在协议包中新增pam字段来传输一些额外信息，比如音频渠道，播放状态，缓存， 热词等，能够帮助服务端更全面的做动机服务、搜索服务、音频服务
     */
    public static final String PAM = "decoder-server.pam";

    /**
     * Dependency-parameter key next to PAM; ASR_DEP_PARAM_PKG_KEY further down names the "pkg"
     * entry used with it.
     */
    public static final String ASR_DEP_PARAM = "decoder-server-dep.pam";

    /**
     * 标识android系统设备的物理区域
     */
    public static final String REGION_ID = "decoder-server.rgn-id";

    /**
     * true表示识别到语音结束时立即返回
     */
    public static final String ENABLE_EARLY_RETURN = "enable-early-return";

    /**
     * 是否返回nlu结果, true或者false。 如果nlu="1"，则必须增加field参数
     */
    public static final String NLU = "nlu";

    /**
     * { prop = "input";
     * 
     * "open_usr_event_param": { "wp" : { wp: "\"word\":\"开始识别\"", }
     * 
     * }
     */
    public static final String PROP = "prop";

    /**
     * true或者false 对麦克收音时使用aec算法。
     */

    public static final String SELECTED_MIC_INFO = "aec_select_mic_info";

    /**
     * Key, not a value; the flag it names is looked up by this text.
     */
    public static final String ENABLE_AUDIO_PLAYER = "enable_audio_player";// 是否将拿到的音源进行播放；

    /**
     * Not final, so any code may flip it for the whole process; it starts as false.
     */
    public static boolean PUBLIC_DECODER = false;// 是否连接公有仓库；

    /**
     * Input file, reference file and PCM file have separate keys: "infile", "reffile" and
     * "pcminfile".
     */
    public static final String IN_FILE = "infile";

    public static final String FEED_REFLECT_METHOD = "feed_reflect_method";

    public static final String REF_FILE = "reffile";

    public static final String VP_REG = "vp_reg";

    /**
     * mic离线识别参数设置，后处理音源和识别用pcm文件
     */
    public static final String PCM_FILE = "pcminfile";

    /**
     * Distinct from MIC_AUDIO_MILLS ("mic.audio-mills") further down.
     */
    public static final String AUDIO_MILLS = "audio.mills";

    // 目前使用bluetooth
    public static final String AUDIO_SOURCE = "audio.source";

    // 未使用
    public static final String OUT_FILE = "outfile";

    //TODO 可用于离线信道
    public static final String ACCEPT_AUDIO_DATA = "accept-audio-data";

    /**
     * Volume reporting has an on/off key here and a separate frequency key under "mic.".
     */
    public static final String ACCEPT_AUDIO_VOLUME = "accept-audio-volume";

    // 离线信道的频率
    public static final String ACCEPT_AUDIO_VOLUME_FREQ = "mic.volume-freq";

    /**
     * Same text "key" as UPLOADER_KEY, so in one map they share the entry.
     */
    public static final String APP_KEY = "key";

    public static final String APP_API_KEY = "apikey";

    public static final String SECRET = "secret";

    /**
     * ASR url
     */
    public static final String URL = "decoder-server.url";

    /**
     * Server URL keys: plain, agent, websocket and long websocket each have their own text under
     * "decoder-server.", with "agent.url" outside that prefix.
     */
    public static final String DEC_SERVER_AGENT_URL = "decoder-server.agent.url";

    public static final String AGENT_URL = "agent.url";

    public static final String WS_URL = "decoder-server.ws-url";

    public static final String WS_URL_LONG = "decoder-server.long.ws-url";

    /**
     * Key "decoder-server.uid"; the ping-side CLIENT_ID uses the different text "cuid".
     */
    public static final String CUID = "decoder-server.uid";

    public static final String LOG_UPLOAD_URL = "log.url";

    /**
     * 音频上传的url；
     */
    public static final String AUDIO_UPLOAD_URL = "audio-upload.url";

    /**
     * 音频上传的频率间隔；
     */
    public static final String AUDIO_UPLOAD_INTERVAL = "audio-upload.interval";

    public static final String AUTH = "auth";

    /**
     * Same text "pid" as UPLOADER_PID.
     */
    public static final String PID = "pid";

    /* tts params */
    public static final String DEV = "dev";

    public static final String APP_NAME = "decoder-server.app";

    /**
     * These two hold endpoint addresses as values rather than keys, unlike the fields around them.
     */
    public static final String URL_NEW = "https://vse.baidu.com/v2";

    public static final String URL_OLD = "https://vse.baidu.com/echo.fcgi";

    public static final String NET_TYPE = "net_type";

    /*
     * 自定义params列表
     */

    /**
     * asr初始化时传入
     */

    public final static String DECODER = "decoder";

    /**
     * A second decoder key beside DECODER; each is looked up by its own text.
     */
    public static final String BASIC_DECODER = "basic.decoder";
    /** vad路径 . */
    public static final String ASR_VAD_RES_FILE_PATH = "vad.res-file";

    /** vad后端置时间 . */
    public static final String VAD_ENDPOINT_TIMEOUT = "vad.endpoint-timeout";

    public static final String ASR_ENABLE_MUTIPLY_SPEECH = "asr.enable-mutiply-speech";

    public static final String ASR_ISHESITATE = "asr.ishesitate";

    /**
     * Uses a hyphen; VAD_MAX_WAIT_DURATION further down uses underscores
     * ("vad.max_wait_duration"), so the two are different keys.
     */
    public static final String ASR_PARAM_KEY_MAX_WAIT_DURATION = "vad.max-wait-duration";

    /** 向后预留帧数 . */
    public static final String ASR_PARAM_KEY_END_BACK_FRAME = "vad.end-back-frame";

    /** vad 检测方式: 1:帧方式判别, 2:全局检测 . */
    public static final String VAD_DETEC_TYEP = "vad.detect-type";

    /** 截止静音阈值 . */
    public static final String VAD_END_SIL_SIZE = "vad.end-sil-size";

    /** 无语音检测阈值 . */
    public static final String VAD_NO_SPEECH_SIZE = "vad_no_speech_size";

    /** VAD日志等级 0:debug 1:info 2:warn 3:error 4:fatal . */
    public static final String VAD_LOG_LEVEL = "log_level_vad";

    /** 最大语音帧数 . */
    public static final String VAD_MAX_SPEECH_SIZE = "vad.max-speech-size";

    /** "vad.res-type"下两种有效值设置为FarField和NearField，可以分别指定近场和远场的vad. */
    public static final String VAD_RES_TYPE = "vad.res-type";

    /**
     * The two accepted texts for VAD_RES_TYPE; comparison is by exact string, case included.
     */
    public static final String VAD_FAR_FIELD = "FarField";

    public static final String VAD_NEAR_FIELD = "NearField";

    /**
     * The key that chooses whether the built-in VAD is used.
     */
    public static final String SDK_VAD_MODE = "sdk_vad_mode";// 是否使用sdk内置vad

    /**
     * 语音识别,识别超时时间
     */
    public static final String ASR_TIME_STOP = "asr_stop_time";

    /**
     * [可选,{"typo":0, "nlu":"1"}]
     */
    public static final String REALTIME_DATA = "realtime-data";

    /** TTS参数 与语音识别共用 */
    /**
     * 支持与合成混合点击播放,并发播放
     */
    public static final String ENABLE_COMBINED_TTS = "enable_combined.tts";

    /**
     * 是否增加配置tts引擎，支撑双通道播报
     */
    public static final String ENABLE_CONFIG_TTS = "enable_config.tts";

    /**
     * 角度匹配开关 默认为false，即关闭角度匹配
     */
    public static final String ENABLE_VAD_ANGLE_WAKE_MATCH = "enable_vad_wak_match";

    /**
     * 唤醒后的静音时间
     */
    public static final String WAKEUP_NOISE_TIME = "wakeup_noise_time";

    /*
     * 富文本识别 触发条件 含有关键词才触发，不含关键词不触发
     */
    public static final String TRIGGER_MODE = "trigger-mode";

    /* 近场vad资源文件路径 */
    public static final String ASR_VAD_RES_PATH = "vad.res-path";

    /**
     * LSTM VAD resource paths come as a general path and a near-field path.
     */
    public static final String ASR_LSTM_VAD_RES_PATH = "lstm-vad.res-path";

    public static final String ASR_LSTM_VAD_NEAR_FIELD_RES_PATH = "lstm-vad.near-field-res-path";

    /**
     * Beam feature keys end in ".string" even where the name suggests a flag.
     */
    public static final String ASR_BEAM_FEATURE_DAT_FILE = "asr_beam_feature_dat_file.string";

    public static final String ASR_BEAM_FEATURE_NEED_QUANTIFY = "asr_beam_feature_need_quantify.string";

    public static final String ASR_BEAM_VAD_DAT_FILE_PATH = "asr_param_key_beam_vad_dat_file_path.string";

    /**
     * 设置离线语法文件路径
     */
    public static final String ASR_OFFLINE_ENGINE_GRAMMER_FILE_PATH = "grammar";

    /* offline params */
    public static final String ASR_OFFLINE_ENGINE_DAT_FILE_PATH = "asr-base-file-path";

    /**
     * 注册离线license文件路径
     */
    public static final String LICENSE = "license";

    /**
     * Same text as WP_ENGINE_LICENSE_FILE_PATH, so recognition and wakeup license paths share one
     * entry in a common map.
     */
    public static final String ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH = "license-file-path";

    /**
     * 本地识别early return的调节参数 0-9分别代表0s到2s 0为最合理的选值， 值越大返回速度越快，但是性能越差，不建议调整此值
     */
    public static final String ASR_OFFLINE_EARLY_RETURN_SETTING_VALUE = "tiny-early-return-value";

    /**
     * 设置离线头部静音检测的距离 0-9分别代表0s到1s 0为最合理的选值 一般不盖被语音框抹去的静音过长 （超过500ms）静音
     */
    public static final String ASR_OFFLINE_HEAD_SIL_RETURN_VALUE = "tiny-head-sil-return-value";

    /**
     * 设置wakeup+vad以后,decoder开始解码的时间 单位为：帧 默认值为0 ,允许设置的值为：0,1,2 一般情况下不需要设置
     */
    public static final String ASR_OFFLINE_START_DECODE_TIME_VALUE = "tiny-start-decode-time-value";

    /**
     * 本地的PUNCTUATION的调节参数 1-9 0为无标点 1为语句结束后加最后一个标点 2为分段时候的标点和语句最后的标点 值越大 标点加的越多
     */
    public static final String ASR_OFFLINE_PUNCTUATION_SETTING_VALUE = "tiny-punctuation-value";

    /**
     * 标点插入的模式选择，支持０，１，２ 仅当代标点模式为０时 punctuation－value配置才起作用
     */
    public static final String ASR_PUNCTUATION_MODE = "punctuation-mode";

    /* 本地引擎corpus热更新参数 */
    public static final String ASR_OFFLINE_ENGINE_CORPUS_UPLOAD_TYPE = "kws_upload_type";

    /**
     * Key for the corpus content; the corpus kind goes under
     * ASR_OFFLINE_ENGINE_CORPUS_UPLOAD_TYPE.
     */
    public static final String ASR_OFFLINE_ENGINE_CORPUS_UPLOAD_VALUE = "kws_upload_corpus";

    /**
     * Corpus kinds are the strings "1" and "2", not ints, so they must be compared as text.
     */
    public static final String ASR_OFFLINE_CORPUS_TYPE_CONTACT = "1";

    public static final String ASR_OFFLINE_CORPUS_TYPE_APPNAME = "2";

    // asr与wakeup互斥
    public static final String ASR_PARAM_INTERRUPT_WAKED = "asr_interrupt_waked";

    /**
     * 语音识别参数，上传波束音频帧数目
     */
    public static final String ASR_MULASRAUDIOFRAME_FRAME = "mulasraudioframe_asr_frame";

    /**
     * Recognition-side counterparts of CALLBACK_WAK_LOCATION and CALLBACK_WAK_SCORE, with
     * different key texts.
     */
    public static final String ASR_PARAM_KEY_WP_LOCATION = "asr_param_key_wp_location"; // 命中的码字的位置，索引从0开始

    public static final String ASR_PARAM_KEY_WP_SCORE = "asr_param_key_wp_score"; // 命中码字的分数

    /**
     * 槽位数据
     */
    public final static String SLOT_DATA = "slot-data";

    /**
     * true或者false 是否禁掉标点符号
     */
    public final static String DISABLE_PUNCTUATION = "disable-punctuation";

    /** RealTime 参数 */
    public static final String KWS_TYPE = "kws-type";

    /* 热词参数 */
    public static final String ENABLE_ALL_COMMANDS = "enable_all_commands";

    /**
     * Enable and disable command keys pair with ENABLE_ALL_COMMANDS above.
     */
    public static final String ENABLE_COMMAND = "enable_command_word";

    public static final String DISABLE_COMMAND = "disable_command_word";

    public static final String APP_ID = "appid";

    // oneshot:激活点偏移 1-10 默认为5
    public static final String CUSTOM_OFFSET = "custom_offset";

    // oneshot:语音命令词开始的帧序号
    public static final String ONESHOT_BEGIN_FRAME = "oneshot_begin_frame";

    // oneshot:语音命令词结束的帧序号
    public static final String ONESHOT_END_FRAME = "oneshot_end_frame";

    /** dci */
    public static final String ASR_DCI = "decoder-server.dci";

    /**
     * DCI keys all sit under "decoder-server.".
     */
    public static final String ASR_WAK_SN = "decoder-server.wakeup-sn";

    public static final String ASR_DCI_STATUS = "decoder-server.dci-status";

    // 带DCI的二代RIS 定制化词库模型，使用的是dat文件路径
    public static final String DAT_FILEPATH = "dat_filepath";

    // 设置cancel次数
    public static final String ASR_CANCEL_MULTI_NUM = "asr.cancel-multi-num";// 引用asr_stop_multi_num
    // 设置stop次数
    // 默认=1，设置为大于1的值，表示沟通处理stop次数，目前用于车联网那边的重连次数
    public static final String ASR_STOP_MULTI_NUM = "asr.stop-multi-num";

    // 阵列vad唤醒后，上传偏移角
    public static final String ENABLE_COULD_ANGLE = "enable_could_angle";

    // wakeup engine 合成的特殊字段
    public final static String WP_TTS_CONTENT = "wp_content";

    // 语音识别启动时间
    public final static String ASR_START_TIME = "asr_start_time";

    /**
     * Pairs with ASR_START_TIME above as a second timestamp key.
     */
    public final static String TTS_END_TIME = "tts_end_time";

    // 语音识别, 混合模式
    // 2
    // 出结果时不停止,不同结果做区分,vtp传参
    // 0
    // 出结果时停止录音或连续识别；vtp传参
    // 3
    // 出结果时不停止,不同结果做区分,不经过vtp，dueros传参
    // 1
    // 出结果时停止录音或连续识别，不经过vtp，dueros传参
    public static final String ASR_MUTIPLY_MODE = "asr_mutiply_mode";

    // 唤醒, 模型文件路径
    /* 唤醒参数设置 */

    public static final String WP_DAT_FILEPATH = "wakeup_dat_filepath";

    /**
     * The two update-path keys sit beside WP_DAT_FILEPATH, one for model data and one for the
     * engine.
     */
    public static final String WP_DAT_UPDATE_FILEPATH = "wakeup_dat_update_filepath";

    public static final String WP_ENGINE_UPDATE_FILEPATH = "wakeup_engine_update_filepath";

    // 二代RIS唤醒kws引擎路径
    public static final String WP_WORDS_FILE = "kws-file";

    // aks amr唤醒词更新
    public final static String WP_AKS_ENABLE = "wp.aks_enable";

    /**
     * Disable, enable and enable-all keys for AKS words share the "aks." prefix, while
     * WP_AKS_ENABLE uses "wp.".
     */
    public final static String WP_AKS_DISABLE_KEYWORD = "aks.disable-keyword";

    public final static String WP_AKS_ENABLE_KEYWORD = "aks.enable-keyword";

    public final static String WP_AKS_ENABLE_ALL_KEYWORDS = "aks.enable-all-keywords";

    // 用户自定义唤醒词
    public static final String WP_WORD_DEFINE = "wakeup_define_word";

    // 自定义唤醒词, 直接通过words传入
    public final static String WP_WORDS = "words";

    // 自定义唤醒码字及阈值
    public static final String WP_WORD_DEFINE_THRESHOLD = "wakeup_define_word_threshold";

    // 离线snowboy的license文件路径
    public static final String WP_ENGINE_LICENSE_FILE_PATH = "license-file-path";

    // oneshot声控是否开启， 已废弃
    public static final String ONESHOT_OPEN = "check-oneshot";

    /** 唤醒设置. */

    // 唤醒词列表
    public static final String WP_PARAM_WORDS = "wakeup_words";

    // 唤醒SN
    public static final String WP_PARAM_WAKE_SN = "wakeup_Sn";

    // 唤醒状态
    public static final String WP_PARAM_STATUS = "wakeup_status";

    // 正常的唤醒回调
    public static final String WP_PARAM_STATUS_RPC = "wakeup_status_rpc";

    // 唤醒oneshot
    public static final String WP_PARAM_ONESHOT = "is_oneshot";

    // 回溯时间
    public static final String WP_PARAM_BACKTRACK_TIME = "backtrack_time";

    // 传给语音识别的回溯时间
    public static final String WP_PARAM_BACKTRACK_TIME_TO_DECODER = "backtrack_time_to_decoder";

    /**
     * Oneshot interval key next to the other "wakeup_" parameter keys.
     */
    public static final String WP_ONESHOT_INTERVAL = "wakeup_oneshot_interval";

    // 唤醒码字索引
    public static final String WP_INDEX = "wakeup_index";

    public static final String WP_AUDIO_ZONES = "wakeup_audio_zones";

    // 唤醒口袋模式的语音音量
    public static final String WP_KWD_VOLUME = "kwd.volume";

    public static final String WP_KWD_LOGLEVEL = "kwd.loglevel";

    // 强制去除唤醒词
    public static final String FORCE_NONE_WAKEUP_WORDS = "force_none_wakeup_words";

    // DuMiClient与刷机共用 只在公版上初始化
    public static final String DUMI_CLIENT_ID = "dumi_client_id";

    // 唤醒
    // 1.刷机优化需求点，唤醒引擎，安全问题应对
    public static final String WP_UP_ENGINE = "wakeup_engine";

    // 是否需要dump唤醒音频（只用于调试，线上一定要关闭）
    public static final String WP_DUMP_AUDIO = "dump_wakeup_data";

    /**
     * The only wakeup key in this run with the "wp." dotted form.
     */
    public final static String WP_ENGINE_MODE = "wp.engine-mode";

    // 唤醒的脉压能量值
    public final static String WP_ENERGY = "energy";

    // aks唤醒 个性化词标识
    public final static String WP_AKS_TAG = "aks.tag";

    // aks唤醒个性化词阈值
    public final static String WP_AKS_THRESHOLD = "aks.threshold";

    // old key
    // 从sdkLocal向外传递的唤醒回调数据
    // 是否是oneshot
    public final static String WP_IS_ONESHOT = "wpIsOneshot";

    // 回溯时间
    public final static String WP_BACKTRACK_FRAME_LEN = "wpBacktrackFrameLen";

    // 唤醒词
    public final static String WP_SUC_WORDS = "wpWords";

    // old key
    // 将下列字段透传给wakeup
    public static final String WP_ENABLE_VAD_HEURISTIC_BEGIN = "wp.enable-vad-heur-begin";

    // old key
    public static final String WP_ENABLE_ENGINE_VOLUME = "wp.enable-engine-volume";

    /*
     * 新增区间唤醒接口，wakeup和stop之间的静音时间，将直接被扔掉，不会传给decoder
     */

    public final static String WAKEUP_TIME = "wakeupTime";

    /**
     * Pairs with WAKEUP_TIME; both use camel-case text instead of the dotted or underscored style
     * elsewhere.
     */
    public final static String ASR_TIME = "asrTime";

    /* 双mic开关 */

    public static final String MIC_DOUBLE = "micDouble";

    /**
     * MIC_DOUBLE, MIC_LEFT and MIC_RIGHT are keys, while MIC_ASR through MIC_STARTMIC are the
     * values they take.
     */
    public static final String MIC_LEFT = "micLeft";

    public static final String MIC_RIGHT = "micRight";

    /**
     * The mic modes are the strings "1", "2" and "3"; compare them as text, not as numbers.
     */
    public static final String MIC_ASR = "1";

    public static final String MIC_DEFAULT = ""; // 默认

    public static final String MIC_WAKEUP = "2"; // 只录sink

    public static final String MIC_STARTMIC = "3"; // 只跟mic一致，不录sink

    /**
     * 用于0-1000ms音频过模型再过lstmVad [太长，拆分为WP_FIRST_ALWAYS, 对应VAD_DNN]。
     */
    public final static String WP_FIRST_ALWAYS = "wakeup_always_first";

    public static final String KWS_DUMP_AUDIO = "kws_dump_audio";

    /**
     * Key for switching DNS resolution by HTTP on or off.
     */
    public static final String ENABLE_HTTPDNS = "enable-httpdns";// BAE域名解析默认是关闭的。

    // 若客户不想用百度的httpdns，可以自己修改外网网络超时以及自己设置host头的映射
    public static final String NET_TIMEOUT_CAR = "net-timeout-car"; // 车联网网络超时

    /**
     * Distinct key from DECODER_COMPRESSION_TYPE ("decoder.audio-compression-type") further down.
     */
    public static final String ASR_AUDIO_COMPRESSION_TYPE = "audio_compression_type";

    // pcm编码参数支持配置
    public static final String ASR_AUDIO_PCM = "asr_audio_pcm";

    /**
     * Field name in mixed case; use it as it stands.
     */
    public static final String ASR_Beam_PCM = "asr_beam_pcm";

    public static final String ASR_IS_WAKE = "asr_is_wake";

    // ==================deceder的回调参数修改===========================
    public final static String CALLBACK_TAG = "SpeechCallback";

    /**
     * Log tag strings written into log lines rather than used as map keys.
     */
    public static final String TIME_COST_TAG = "[TimeCost]";

    public static final String SPEECH_LOG_TAG = "[SPEECH_LOG]";

    public static final String REMOTE = "remote";

    public static final String DCS_DATA = "dcs_data";

    public static final String DCS_PARAM_KEY_DCS_PAM = "dcs_data_pam";

    public static final String DCS_MAX_DATA_LEN = "max_data_len";

    /**
     * 1024 * 64 - 5 = 65531; not final, so code may change it at run time and every reader sees
     * the new value.
     */
    public static int DCS_THIRD_DATA_LEN = 1024 * 64 - 5;

    /**
     * Same starting value, 65531, as DCS_THIRD_DATA_LEN, and also not final.
     */
    public static int DCS_EVENT_DATA_LEN = 1024 * 64 - 5;

    /**
     * 1024 * 128 = 131072, twice the 65536 that the two DCS limits are built from.
     */
    public static final int MAX_DATA_LEN_IPC = 1024 * 128;

    public static final String ASR_THIRD_DATA = "asr.third.data";
    
    /**
     * Mic high-pass filter and AEC switches, then several "enable_..._check" keys.
     */
    public static final String MIC_ENABLE_HPF = "mic.enable-hpf";
    
    public static final String ENABLE_AEC = "enable_aec";
    
    public static final String ENABLE_UPLOAD_AUDIO_CHECK = "enable_upload_audio_check";
    
    public static final String ENABLE_OTA_CHECK = "enable_ota_check";
    
    public static final String ENABLE_STATISTIC_DATA_CHECK = "enable_statistic_data_check";

    public static final String ENABLE_DEBUG_LOG_CHECK = "enable_debug_log_check";

    public static final String ENABLE_SAVE_AUDIO = "enable_save_audio";

	/**
	 * Same text as WAK_TIME_START; WP_TIME_STOP also equals WAK_TIME_STOP.
	 */
	public static final String WP_TIME_START = "wakeup_start_time";
	
	public static final String WP_TIME_STOP = "wakeup_stop_time";
	
	public static final String HOT_WORDS_ARRAY = "hot_words_array";
	
	/**
	 * 用于合作语音衣饰控制模型及固化热词的上传和更新的参数
	 */
	
	public static final String UPLOAD_URL="upload.url";
	/**
	 * "words" is also the text of WP_WORDS and UPLOADER_WORDS, so all three address one entry.
	 */
	public static final String UPLOAD_WORDS = "words";
	/**
	 * Same text "name" as UPLOADER_NAME.
	 */
	public static final String UPLOAD_TYPE= "name";//车联网要求使用type
	/**
	 * Same text "mode" as UPLOADER_MODE.
	 */
	public static final String UPLOAD_HOT_MODE = "mode";
	/**
	 * "hot_words_type" and "words_type" are two separate keys.
	 */
	public static final String UPLOAD_HOT_WORDS_TYEP = "hot_words_type";
	public static final String UPLOADER_WORDS_TYPE = "words_type";
	
	/**
	 * 用户自定义热词上传与更新参数
	 */
	public static final String UPLOADER_MODE = "mode";
	/**
	 * Each uploader key here equals another field: name with UPLOAD_TYPE, url alone, pid with PID,
	 * key with APP_KEY.
	 */
	public static final String UPLOADER_NAME = "name";
	public static final String UPLOADER_URL = "url";
	public static final String UPLOADER_PID = "pid";
	public static final String UPLOADER_KEY = "key";
	public static final String UPLOADER_WORDS = "words";
	
	/**
	 * 用户自定义热词
	 */
	public final static String UPLOADER_NAME_CONTACTS = "contacts";
	public final static String UPLOADER_NAME_HOTWORDS = "hotwords";
	/**
	 * Same text as WP_PARAM_WORDS.
	 */
	public final static String UPLOADER_NAME_WAKEUP_WORDS = "wakeup_words";
	
	
	/**
	 * Each hot-word type value is spelled exactly like its own field name minus the "UPLOADER_"
	 * part.
	 */
	public final static String UPLOADER_HOT_WORDS_TYPE_SPORTS = "HOT_WORDS_TYPE_SPORTS"; //体育
	public final static String UPLOADER_HOT_WORDS_TYPE_FOODS = "HOT_WORDS_TYPE_FOODS"; //美食
	public final static String UPLOADER_HOT_WORDS_TYPE_WECHAT_CONTACT = "HOT_WORDS_TYPE_WECHAT_CONTACT"; //微信联系人
	public final static String UPLOADER_HOT_WORDS_TYPE_BAIDUHI_CONTACT = "HOT_WORDS_TYPE_BAIDUHI_CONTACT"; //百度hi联系人
	
	/**
	 * Separate from MIC_PARAM_KEY_SOCKET_TYPE ("mic_param_key_socket_type.int").
	 */
	public static final String SOCKET_TYPE = "sockettype";
	
    public static final String FAST_AUDIO_PACKAGE = "fast_audio_package";
    
    public static final String ASR_CHECK_RESULT = "check_result";
    
    /**
     * 条件判断用的pplus参数，自定义音频输入方式字段
     */
	public static final String AUDIO_INFILE_TYPE = "audio_infile_type";

    //for pplus begin

    /**
     * sink 方法入参类型常量
     * <p>
     * sink 方法类型标识 0x00000000 or 0x00000001 or ... or 0xFFFFFFFF <p>
     * 0xFFFFFFFF Java int: -1
     *              0x00000008 --接收sink方法所有入参（默认）<> 代理兜底
     *              0x00000004 --VAD
     *              0x00000002 --WAK
     *              0x00000001 --SIG
     *              0x00000000 --SINK_MODE_DEF_SIG 兼容旧逻辑
     */
    public static final int SINK_MODE_SIG = 1;
    /**
     * The sink values are bit flags: SIG 1, WAK 2, VAD 4. Combinations are sums, e.g. SIG | VAD =
     * 1 + 4 = 5 = SINK_MODE_SIG_VAD.
     */
    public static final int SINK_MODE_WAK = 2;
    public static final int SINK_MODE_VAD = 4;
    public static final int SINK_MODE_SIG_WAK = 3;
    public static final int SINK_MODE_SIG_VAD = 5;
    public static final int SINK_MODE_WAK_VAD = 6;
    /**
     * 1 | 2 | 4 = 7, the three sink flags together without the proxy bit.
     */
    public static final int SINK_MODE_ALL_BUT_AKS = 7;
    /**
     * Takes the next free bit, 8, which lies outside SIG, WAK and VAD.
     */
    public static final int AUD_PROXY_MODE_DEF_WAK = 8;

    /**
     * 1 | 2 | 4 | 8 = 15, every flag defined above set at once.
     */
    public static final int SINK_MODE_ALL = 15;
    
    /**
     * Keys that carry a sink mode value, one on start and one on stop.
     */
    public static final String START_SINK_MODE = "start_sink_mode"; //接收sink方法入参， 多通路通知
    public static final String STOP_SINK_MODE = "stop_sink_mode"; //设置sink方法一路入参给ASR,其他模块sink方法
    public static final String MUTIPLY_VST = "mutiply_vst";

    /**
     * 波束送给离线的数据类型
     * <p/>
     * UNSINK_MODE 不入sink
     * SINK_MODE 入sink
     * LIFT_MODE 灯效升降
     * PCM_SINK_MODE 非波束pcm走离线asr的sink
     * BEAM_PCM_SINK_MODE 有波束pcm走离线asr的sink
     */
    public static final int UNSINK_MODE = 0;
    /**
     * The beam data modes run 0 to 4 and each value names one mode, unlike the sink flags, where 3
     * stands for 1 and 2 together.
     */
    public static final int SINK_MODE = 1;
    public static final int LIFT_MODE = 2;
    public static final int PCM_SINK_MODE = 3;
    public static final int BEAM_PCM_SINK_MODE = 4;
    //for pplus end

    public static final int NORMAL_TYPE = 0;
    /**
     * Process types are 0, 1, 2, 5, 6 and 7; no constant here takes 3 or 4.
     */
    public static final int LC_TYPE     = 1;
    public static final int AUDIO_PROCESS_TYPE = 2;
    public static final int AUDIOBEAMFORM_PROCESS_TYPE = 5;  //对应流程 Audio - Algorithm - AudioBeamFormProc
    public static final int AUDIO_BEAM_TYPE = 6;  // 对应流程 Algorithm - AudioProc - (AudioBeam or AudioBeamForm)
    public static final int AUDIO_BEAM_FEATURE_TYPE = 7; //提取波束特征

    /**
     * ping部分参数
     */
    public static final String CLIENT_ID = "cuid";//发送唯一标记，请求唯一性校验

    /**
     * Device id key; CLIENT_ID carries the separate "cuid" value.
     */
    public final static String DEVICE_ID = "device_id"; // 透传设备id 后进pam字段

    /**
     * 波束多通路，发送数据包的起始位置，默认为0
     */
    public final static String START_AUDIO_PKG_INDEX = "startPkgIndex";

    /************************************** callback参数 begin ****************************************/
    //传输语音录音质量
    public static final String CALLBACK_EVENT_ASR_VOICE_QUALITY = "asr.quality";
    /**
     * Quality event plus its two payload keys, the time one nested under "quality.".
     */
    public static final String CALLBACK_EVENT_ASR_VOICE_QUALITY_PARAM = "quality";
    public static final String CALLBACK_EVENT_ASR_VOICE_QUALITY_PARAM_TIME = "quality.post.time";

    // 录音达到了最大时长
    public final static String CALLBACK_EVENT_ASR_VOICE_STREAM_TIMEOUT = "asr.stream.timeout";

    //波束回调数据
    public static final String ASR_BEAM_STREAM = "asr.stream.beam";

    /**
     * 默认指令
     */
    public final static int TYPE_DEFAULT_COMMAND = 0;//  文件识别引擎暂时不支持这种方式，易造成语法文件解析错误，不要使用它
    /**
     * 单一指令。
     */
    public final static int TYPE_SINGLE_COMMAND = 2;  // 离线唤醒

    /**
     * Event text "asr.read.end" for the end of a file being read.
     */
    public final static String CALLBACK_EVENT_ASR_READ_FILE_END ="asr.read.end";

    /**
     * oneshot激活时，help传回码字的结束帧时间，结束pipe
     */
    public final static String CALLBACK_WAK_ONESHOT_CODE = "cb.wak.oneshot.code.int";

    /*********************参数配置相关**************************/
    public static final String VAD_SPEECH_THRESHOLD = "vad.speech-threshold";// 用户可配置语音阈值
    /**
     * Voiceprint key under "decoder-server.".
     */
    public static final String DECODER_SERVER_VOICEPRINT = "decoder-server.voiceprint";

    /** UI需求，vad去除方案1影响，做相应算法回退。 返回识别到语音起点，解决方案1对精准语音开始点的覆盖，向前进一帧，在性能和精度均有较好折中。 . */
    public static final String ASR_PARAM_KEY_MIN_SPEECH_DURATION = "vad.min-speech-duration";

    /** 最长头部静音时限. */
    public static final String ASR_HEAD_SIL_DURATION = "vad.head-sil-duration";

    /** dnn VAD最大等待时间. */
    public static final String VAD_MAX_WAIT_DURATION = "vad.max_wait_duration";

    // 唤醒词与语音间隔静音时间
    // 直接给VAD
    public static final String ASR_PARAM_KEY_DNN_SIL_THRESHOLD = "vad.sil-threshold";

    // tinyEasr封装sdk local更改参数命令。
    public static final String ASR_TIMECOST_LOG_DEBUG = "debug";  // asrStartTimeCost所用参数。
    /**
     * Dotted "wp." key, unlike the underscore wakeup keys near it.
     */
    public static final String WP_TINYEASR_ENABLE = "wp.tiny-easr-enable";// 唤醒直传默认开启。

    // iOS Token_Param
    public static final String TOKEN = "token";

    /** 唤醒设置 */
    // 浅睡唤醒模型path
    public static final String MFE_DNN_DAT_FILE = "mfe_dnn_dat_file";

    /**
     * MFE DNN and CMVN files each have their own key.
     */
    public static final String MFE_CMVN_DAT_FILE = "mfe_cmvn_dat_file";

    public static final String WP_DM_FILEPATH = "wakeup_decision_model_filepath";

    /**
     * Same text as WP_DUMP_AUDIO ("dump_wakeup_data").
     */
    public static final String WAK_DUMP_AUDIO = "dump_wakeup_data";

    /**
     * Same text as WP_TIME_START.
     */
    public static final String WAK_TIME_START = "wakeup_start_time";

    // 声控开关，不送数据到vad
    public static final String WP_ENABLE_ONESHOT = "wp.enable-oneshot";

    /**
     * Same text as WP_TIME_STOP.
     */
    public static final String WAK_TIME_STOP = "wakeup_stop_time";

    /**
     * 唤醒固定vad开关，wakeup使用此参数只能是开关
     */
    public static final String WP_VAD_ENABLE = "wp.vad_enable";

    /**
     * Same text as ASR_VAD_RES_FILE_PATH ("vad.res-file").
     */
    public static final String WP_VAD_RES_FILE_PATH = "vad.res-file";

    /**
     * Distinct from AUDIO_MILLS ("audio.mills").
     */
    public static final String MIC_AUDIO_MILLS = "mic.audio-mills";

    public static final String MIC_ENABLE_AGC = "mic.enable-agc";

    /**
     * The "pkg" entry used together with ASR_DEP_PARAM.
     */
    public static final String ASR_DEP_PARAM_PKG_KEY = "pkg"; // 算法模型对象包，对应jar包
    public static final String CONFIG_THIRD_DATA = "config_third_data";

    public static final String ASR_LIBRARY_CUSTOM_PATH = "asr_library_custom_path";

    /** 语音识别前端送数据，第一包超时 可单独配置 **/
    public static final String ASR_PARAM_KEY_FIRST_PACKAGE_RESP_TIMEOUT = "online_head_packet_response_timeout";
    /**
     * Head, tail and beam package timeouts each have their own key.
     */
    public static final String ASR_PARAM_KEY_TAIL_PACKAGE_RESP_TIMEOUT = "online_tail_pack_response_timeout";
    public static final String ASR_PARAM_KEY_BEAM_LAST_PACKAGE_TIMEOUT = "online_beam_pack_response_timeout";

    /** 透传给在线decoder的唤醒参数字符串,字符串之间以逗号分隔 **/
    public static final String ASR_PARAM_WAKEUP_WORDS = "wakeup-words";
    /**
     * Wakeup details passed to the decoder: words, status, oneshot flag and backtrack time.
     */
    public static final String ASR_PARAM_WAKEUP_STATUS = "wakeup-status";
    public static final String ASR_PARAM_IS_ONESHOT = "oneshot";
    public static final String ASR_PARAM_WAKEUP_BACKTRACKTIME = "backtrack-time";

    /** wakeupTimeStop - wakeupTime*/
    public static final String WAKEUPBACKTIME_INTERVAL = "wakeupbacktime_interval";

    /** turbonet */
    public static final String USE_TURBONET = "use_turbonet";

    /** 唤醒库的加载路径 **/
    public static final String WP_LIBRARY_CUSTOM_PATH = "wp.libpath";

    /**
     * Network mode key that accompanies USE_TURBONET.
     */
    public static final String TURBONET_NET_MODE = "turbonet_net_mode";

    /** 设置日志级别**/
    public static boolean isDebug = false;

    // sdk decoder api
    public static final String DEBUG_FILE_PATH = "debug_file_path";

    /** 在线识别双连接 **/
    public static final String WEBSOCKET_DOUBLE = "websocket-double";

    /** 是否自动切换sdk **/
    // 是否支持 离线在线自动切换，网络延时下，切换识别结果
    public static final String DECTYPE_COLUNT_SWICH = "isDectypeOpenClound";

    // 识别策略
    public static final int STRATEGY_ONLINE = 0;

    /**
     * Strategy codes are consecutive, 0 to 5, so each int picks exactly one strategy.
     */
    public static final int STRATEGY_OFFLINE = 1;

    public static final int STRATEGY_ONLINE_PRI = 2;

    public static final int STRATEGY_OFFLINE_PRI = 3;

    public static final int STRATEGY_BOTH = 4;

    public static final int STRATEGY_SEAMLESS_SWITCHING = 5;

    // turbonet data格式
    public static final int TURBONET_HTTP_TYPE = 0x01;

    /**
     * Transport codes run 1 to 4; 0 is not assigned.
     */
    public static final int TURBONET_WEBSOCKET_TYPE = 0x02;

    public static final int URLCONNECTION_HTTP_TYPE = 0x03;

    public static final int OKHTTP_WEBSOCKET_TYPE = 0x04;

    /** 多套连接*/
    public static final int LEFTCONNECT = 0x01;

    /**
     * Connection slots are 1 and 2.
     */
    public static final int RIGHTCONNECT = 0x02;


    /**
     * 选择32位音频类型
     * **/
    public static final int BV = 0x02;
    /**
     * BV = 2 and OPUS = 3 agree with the codes listed for DECODER_COMPRESSION_TYPE, where 2 is BV
     * and 3 is OPUS.
     */
    public static final int OPUS = 0x03;
    
    /**
     * 长语音离线最大识别时间
     * */
    public static final int MAX_OFFLINE_ASR = 10;
    
    /**
     * 长语音VAD伴随离线点
     * */
    public static final int LONG_SPEECH_POINT = 0;
    
    /**
     * VAD停顿时间点
     * */
    public static final int VAD_END_POINT_TIME = 1000;

    /**
     * 日志保存开关 默认为关，子线程异步保存（onDestroy/onStop线程沉睡） 配置log_save_path -1 or 0 表示关
     */
    public static final String LOG_SAVE = "log_save";

    /**
     * Path key that pairs with LOG_SAVE.
     */
    public static final String LOG_SAVE_PATH = "log_save_path";

    /**
     * The async and loading-timeout keys share the "kws.engine." prefix.
     */
    public static final String OFFLINE_ENGINE_ASYNC = "kws.engine.async";

    /** 离线tinyEasr加载，超时时间。 设置此参数后，engineManager.loadWakeUpEngine已无效。 */
    public static final String OFFLINE_ENGINE_LOADING_TIMEOUT = "kws.engine.loading-timeout";

    public static final int WAKEUPBACKTIME = 2240;

    // 摄像头日志串传入
    public final static String COOKIE = "cookie";

    /** OTA **/
    public static final String CALLBACK_EVENT_NEW_VERSION_READY = "ota.ready";
    /**
     * OTA ready and revert events under "ota.".
     */
    public static final String CALLBACK_EVENT_OTA_REVERT = "ota.revert";
    public static final String OTA_URL = "ota_url";
    public static final String OTA_ALGORITHMS = /*"ota算法映射表字符串"*/"ota_algorithms";;
    //针对8150的两个适配项
    public static final String ASR_OTA_CRASH_COUNT = "asr_ota_crash_detect";
    /**
     * Crash-detect keys for recognition and wakeup are separate.
     */
    public static final String WAK_OTA_CRASH_COUNT = "wak_ota_crash_detect";
    public static final String MODULE_NAME = /*"模块名称"*/"module";
    /**
     * Same text "sdk_version" as SDK_VERSION.
     */
    public static final String MODULE_VERSION = /*"模块版本"*/"sdk_version";
    public static final String EXTERNAL_TURBONET = /*"外部turbonet"*/"external_turbonet";
    public static final String OTA_PATH = /*"ota算法文件路径"*/"ota_file_path";
    public static final String OTA_DIRECTORY_PATH = "ota_dat_path.string";//dat的ota更新
    public static final String OTA_ROOT = /*"ota算法文件根目录（升级及回退根据路径）"*/"ota_root";
    public static final String OTA_UPDATE_PATH = /*"ota算法升级文件路径"*/"ota_update_path";
    public static final String OTA_BUILDIN_PATH = /*"ota算法初始版本路径"*/"ota_buildin_path";
    public static final String OTA_MODULE = /*"ota算法模块名称"*/"ota_module";
    /**
     * A key holding the text "sdk_version", not the VERSION_NAME value.
     */
    public static final String SDK_VERSION = "sdk_version";
    public static final String APP_VERSION = "app_version";

    /** 算法ota. **/

    public static final String OTA_ALG_WAK = "wak";
    /**
     * "vad" here equals the VAD key text, so in one map they share an entry.
     */
    public static final String OTA_ALG_VAD = "vad";
    public static final String OTA_ALG_NNNS = "nnns";
    public static final String OTA_ALG_AKS = "aks";
    public static final String OTA_ALG_AEC = "aec";
    public static final String OTA_ALG_ASR = "offline_asr";
    /**
     * Key for the interval between update requests.
     */
    public static final String OTA_INTERVAL = "ota_request_interval";//无新版本，两次ota请求时间间隔

    public static final String OTA_EXTERNAL = "ota_external";// OTA框架是否允许外部统一接口调用。

    /**
     * Model file keys for AEC, VAD and wakeup algorithms.
     */
    public static final String AEC_ALGO_MODEL = "aec.mdl";
    public static final String VAD_ALGO_MODEL = "vad.pkg";
    public static final String WAKEUP_ALGO_MODEL = "wakeup.pkg";

    /**
     * The update modes are bit flags: WAK 1, VAD 2, AEC 4. Combinations are sums, e.g. WAK | AEC =
     * 1 + 4 = 5 = OTA_MODE_WAK_AEC.
     */
    public final static int OTA_MODE_NONE = 0;
    public final static int OTA_MODE_WAK  = 1;
    public final static int OTA_MODE_VAD  = 2;
    public final static int OTA_MODE_AEC = 4;
    public final static int OTA_MODE_WAK_VAD = 3;
    public final static int OTA_MODE_WAK_AEC = 5;
    public final static int OTA_MODE_VAD_AEC = 6;
    /**
     * 1 | 2 | 4 = 7, all three update flags set.
     */
    public final static int OTA_MODE_WAK_VAD_AEC = 7;

    /**
     * 在Android环境的存储空间中保存Log日志文件
     */
    public static final String OPEN_SDK_LOG_FILE = /* 是否设置openSDK保存到文件中 */"openSDKLogFile";
    public static final String LOG_FOLDER_PATH = /* 当开启日志保存到文件时，设置log保存在文件中的文件夹名 */"log_folder_path";
    public static final String LOG_FILE_SIZE = /* log日志文件的大小，最大值为64M，默认64M */"log_file_size";
    public static final String LOG_FILE_MODE = /* 是否每次启动是覆盖原有的日志文件，还是在后面续写 */"log_file_mode";

    /**
     * 是否启用模拟左右声道
     */
    public static final int AUDIO_STEREO_UNSET = -1;// 参考ios,java层np_type = -1, c层np_type = 0;
    /**
     * Stereo settings take three values: unset -1, off 0, on 1.
     */
    public static final int AUDIO_STEREO_OFF = 0;// 设置为0关闭， native 为初始化值，关闭;
    public static final int AUDIO_STEREO_ON = 1;// 设置为1开启

    /**
     * audio params
     */
    public static final String AUDIO_SOCKET_PORT = "audio.socketport";
    /**
     * Socket address and output file keys sit under "audio.".
     */
    public static final String AUDIO_SOCKET_ADDRESS = "audio.socketaddress";
    public static final String AUDIO_OUT_FILE = "audio.outfile";

    /**
     * 监听dcs/evnetpost的回调日志 true / false (消息过大优化，修改包处理方式)
     */
    public static final String FEEDBACK_LOG = "feedback-log";

    /**
     * 非硬件情况下长语音单多次
     */
    public static final String LONG_SPEECH_START_END = "long-speech.multi-start-end";

    /**
     * 压缩类型设置，0:PCM; 1:AMR; 2:BV; 3:OPUS; 4:OPUS_OGG; 5:SILK; 6:SILK_OGG
     */
    public static final String DECODER_COMPRESSION_TYPE = "decoder.audio-compression-type";
    /**
     * 在线识别设置联系人
     */
    public final static String DECODER_SERVER_CONTACT = "decoder-server-fun.contact";
    /**
     * 在线识别后处理开关
     */
    public final static String DECODER_SERVER_DISABLE_PUN = "decoder-server-fun.disable-punctuation";

    /**
     * 自训练模型所需参数
     * */
    public final static String DECODER_SERVER_GLB = "decoder-server.glb";
    /**
     * Self-trained model keys all sit under "decoder-server.".
     */
    public final static String DECODER_SERVER_STC = "decoder-server.stc";
    public final static String DECODER_SERVER_PTC = "decoder-server.ptc";
    public final static String DECODER_SERVER_VER = "decoder-server.ver";
    public final static String DECODER_SERVER_PFM = "decoder-server.pfm";
    public final static String DECODER_SERVER_KEY = "decoder-server.key";
    public final static String DECODER_SERVER_PDT = "decoder-server.pdt";
    public final static String DECODER_SERVER_FIX_APP = "decoder-server.fix-app";
    public final static String DECODER_SERVER_TTS = "decoder-server.tts";// 语音播报

    //DuerOS唤醒采用OPUS压缩算法
    public final static String WAKE_ENCODE_SWITCH = "wpEncodeSwitch";

    public final static String KEYWORD = "keyword";

    /**
        * 离线资源文件路径
     **/
    public static final String OFFLINE_FILE_PATH = "decoder-offline.asr-base-file-path";

    /**
     * PTC资源文件路径
     */
    public static final String KWS_RES_FILE = "kws.res-file";
    /**
     * Offline PTC, slot data and license path keys share the "decoder-offline." prefix.
     */
    public static final String DECODER_OFFLINE_PTC = "decoder-offline.ptc";
    public static final String DECODER_OFFLINE_SLOT_DATA = "decoder-offline.slot-data";
    public static final String OFFLINE_LICENSE_FILE_PATH = "decoder-offline.license-file-path";

    /**
     * 启动server端VAD
     */
    public static final String SERVER_VAD = "server-vad";

    /**
     * Short "cid" key, separate from "cuid".
     */
    public static final String CID = "cid";

    public static final String TTS = "tts";

    /**
     * 唤醒词与静音的时间分割
     */
    public static final String VAD_END_FRAME = "vad.end-frame";

    //Statistics 工具类的一些功能常量
    public static final String PRODUCT = "product";
    /**
     * Statistics keys; PLATFORM_NAME holds a value rather than a key.
     */
    public static final String PLATFORM = "platform";
    public static final String PLATFORM_NAME = "Android";
    public static final String LOCATION = "location";
    public static final String TYPE = "type";
    public static final String CPU_ARCH = "cpu_arch";
    public static final String DEVICE_OS_VERSION = "device_os_version";
    public static final String DEVICE_MODEL = "device_model";
    public static final String NETWORK_STATE = "network_state";
    public static final String PRESET_ALGO_VERSION = "preset_algorithm_version";
    public static final String ALGO_VERSION = "algorithm_version";
    public static final String CONFIG_TABLE_ID = "config_table_id";
    public static final String CONFIG_VERSION = "config_version";
    public static final String CONFIG_PRESET_VERSION = "config_preset_version";
    public static final String DEVICE_INFO = "device_info";
    public static final String CONFIG = "config";
    public static final String LATEST_UPDATE_INFO = "latest_configupdate_info";
    public static final String EXTENSION = "extension";
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MSG = "error_msg";
    public static final String CONTROL = "control";
    public static final String STATUS = "status";
    /**
     * The int and double sentinels are both -10000, so a value checked against either reads the
     * same.
     */
    public final static int ILLEGAL_PARAMS_VAL_INT = -10000;
    public final static double ILLEGAL_PARAMS_VAL_DOUBLE = -10000;
    /**
     * String counterpart of the numeric sentinels.
     */
    public final static String ILLEGAL_PARAMS_VAL_STR = "none";
    /**
     * SN and its index use separate keys.
     */
    public static final String SN = "sn";
    public static final String SN_INDEX = "snIndex";
    public static final String ORIGIN_RESULT = "origin_result";
    public static final String FLAG_MIS_WAKE = "is_false_wakeup";
    /**
     * Holds text, not a number, so it only matches the exact string "0xf1".
     */
    public static final String KEY_SOURCE_241 = "0xf1";

    /**
     * Key name spelled INO; use it as it stands.
     */
    public static final String KEY_PARAMS_RESP_ERR_INO = "params_response_err_ino";
    public static final String VERSION = "version";

    /**
     * 提供的组件可以使用的mic
     */
    public final static String AVAILABLE_MIC = "available_mic";

    /**
     * 唤醒成功后是否有在线tts回答 dcs demo
     */
    public final static  String WAKEUP_HAVE_ANSWER_TTS = "wakeup_have_answer_tts";

    /**
     * raw数据是否模型aec audio data接口
     */
    public final static String IS_MODEL_AEC = "is_model_aec";

    /**
     * 统计模块上传参数
     */
    public static final String AUDIO_PACKAGE_SIZE = "audio_package_size";



    /**
     * TTS_SN
     */
    public static final String TTS_SN = "tts_sn";
    /**
     * TTS的header消息，与ttsSN成对
     */
    public static final String TTS_HEADER = "tts_header";
    /**
     * 已经播放的时间，在TTS播放的过程中抛出
     */
    public static final String TTS_PLAYED_MS = "tts_played_ms";

    /**
     * 中断TTS播放。
     */
    public static final String KEY_INTERRUPT_TTS = "interrupt_tts";
    /**
     * 中断当前正在播放的tts
     */
    public static final String KEY_INTERRUPT_TTS_SN = "interrupt_tts_sn";
    /**
     * 暂停TTS播放。
     */
    public static final String KEY_PAUSE_TTS = "pause_tts";
    /**
     * 暂停哪一条TTS的播放。
     */
    public static final String KEY_PAUSE_TTS_SN = "pause_tts_sn";

    /**
     * 恢复TTS播放。
     */
    public static final String KEY_RESUME_TTS = "resume_tts";
    /**
     * 恢复哪一条TTS的播放。
     */
    public static final String KEY_RESUME_TTS_SN = "resume_tts_sn";

    // 最后一条final结果sn
    public static final String KEY_LAST_FINAL_RESULT_SN = "last_final_result_sn";

}
