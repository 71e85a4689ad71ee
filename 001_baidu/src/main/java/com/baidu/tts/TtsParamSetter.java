/*
 * Applies one string-valued TTS setting at a time to configuration objects built from a module
 * name. The constructor creates a TtsConfig and a PlayerConfig. setParam routes each TtsParamKey
 * through a switch that parses the string, checks its range, and writes it to one or more targets:
 * the general config, its offline or online params, the player config, or the static
 * ThreadSettings and CuidManager calls. A rejected value returns the TTS_PARAMETER_INVALID code
 * before any setter runs. AUDIO_ENCODE passes on the online params' own result, while
 * ONLINE_REQUEST_TIMEOUT and MIX_MODE always return 0.
 */
package com.baidu.tts;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

public class TtsParamSetter extends BaseModel {
    private final TtsConfig config;
    private final String logTag;
    private final PlayerConfig playerConfig;

    /**
     * The module name is passed to the log tag and to both config objects.
     */
    public TtsParamSetter(String moduleName) {
        this.logTag = LogTagUtil.getTag("TtsParams", moduleName);
        this.config = new TtsConfig(moduleName);
        this.playerConfig = new PlayerConfig(moduleName);
    }

    /**
     * Each case either breaks to the final return 0 or returns an error code early. A break inside
     * a try skips its catch, so only a failed parse reaches the error return. Both param objects
     * are fetched from config once, and every later write for those keys goes through these two
     * references.
     */
    private int applyParam(TtsParamKey key, String value) {
        OfflineParams offlineParams = this.config.getOfflineParams();
        OnlineParams onlineParams = this.config.getOnlineParams();
        switch (key) {
            // Text such as "fast" makes Float.parseFloat throw NumberFormatException, which
            // becomes the invalid code. A null value throws NullPointerException instead; these
            // float catches do not handle it, so it reaches the caller.
            case SPEED:
                try {
                    this.config.setSpeed(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case ONLINE_SPEED:
                try {
                    this.config.setOnlineSpeed(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case OFFLINE_SPEED:
                try {
                    this.config.setOfflineSpeed(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case VOLUME:
                try {
                    this.config.setVolume(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PITCH:
                try {
                    this.config.setPitch(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            // Plain string keys like this one are stored as given, with no parsing or checks, and
            // return 0.
            case OFFLINE_RESOURCE_PATH:
                offlineParams.setOfflineResourcePath(value);
                break;
            case PCM_RESOURCE_PATH:
                offlineParams.setPcmResourcePath(value);
                break;
            case LIP_DAT_PATH:
                offlineParams.setLipDatPath(value);
                break;
            case OFFLINE_SPEAKER:
                offlineParams.setOfflineSpeaker(value);
                break;
            case OFFLINE_MODEL:
                offlineParams.setOfflineModel(value);
                break;
            case TTS_LICENSE_FILE_PATH:
                offlineParams.setLicenseFilePath(value);
                break;
            case INTERCEPT_SSML:
                offlineParams.setInterceptSsml(value);
                break;
            // The parsed code goes to both offline and online params. The catch here takes any
            // Exception, so a failure from parsing or either setter yields the invalid code.
            case APP_CODE:
                try {
                    int appCode = Integer.parseInt(value);
                    offlineParams.setAppCode(appCode);
                    onlineParams.setAppCode(appCode);
                    break;
                } catch (Exception ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case AUTH_SERIAL_NUMBER:
                offlineParams.setAuthSerialNumber(value);
                break;
            // Stored in both param sets, with the same broad catch as APP_CODE.
            case PRODUCT_ID:
                try {
                    int productId = Integer.parseInt(value);
                    onlineParams.setProductId(productId);
                    offlineParams.setProductId(productId);
                    break;
                } catch (Exception ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case KEY:
                onlineParams.setKey(value);
                break;
            // fromCode maps "2" to OPUS and "4" to PCM and returns null for any other code. That
            // result is passed on without a null check, and setAudioEncode's return value becomes
            // this method's result.
            case AUDIO_ENCODE:
                return onlineParams.setAudioEncode(AudioCodec.fromCode(value));
            // A null from AudioBitrate.parse is rejected, and the current bitrate is left
            // unchanged.
            case BITRATE:
                AudioBitrate bitrateValue = AudioBitrate.parse(value);
                if (bitrateValue != null) {
                    onlineParams.setBitrate(bitrateValue);
                    break;
                } else {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case LANGUAGE:
                onlineParams.setLanguage(value);
                offlineParams.setLanguage(value);
                break;
            // Parsed as a long, unlike the int and float keys.
            case OPEN_XML:
                try {
                    this.config.setOpenXml(Long.parseLong(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case ONLINE_SPEAKER:
                try {
                    onlineParams.setSpeaker(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case API_KEY:
                onlineParams.setApiKey(value);
                break;
            case SECRET_KEY:
                onlineParams.setSecretKey(value);
                break;
            // This key never reports an error. valueOf is case-sensitive and must match a constant
            // name exactly, and any failure, a null value included, falls back to
            // HIGH_SPEED_NETWORK_WITHOUT_ETHER.
            case MIX_MODE:
                MixMode mixMode;
                try {
                    mixMode = MixMode.valueOf(value);
                } catch (Exception ex) {
                    mixMode = MixMode.HIGH_SPEED_NETWORK_WITHOUT_ETHER;
                }
                this.config.setMixMode(mixMode);
                break;
            case CONVERT_DAT_PATH:
                offlineParams.setConvertDatPath(value);
                break;
            case SPEC:
                try {
                    offlineParams.setSpec(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PROXY_HOST:
                onlineParams.setProxyHost(value);
                offlineParams.setProxyHost(value);
                break;
            // Host and port are each written to both param sets. The port must parse as an int,
            // but no range check is applied.
            case PROXY_PORT:
                try {
                    int portValue = Integer.parseInt(value);
                    onlineParams.setProxyPort(portValue);
                    offlineParams.setProxyPort(portValue);
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case URL:
                onlineParams.setUrl(value);
                break;
            // Bounds are inclusive: "200" and "6000" are stored, while "199" or "abc" is only
            // logged. Either way the method returns 0, so the caller sees success while the
            // previous timeout stays.
            case ONLINE_REQUEST_TIMEOUT:
                try {
                    int timeoutValue = Integer.parseInt(value);
                    if (timeoutValue >= 200 && timeoutValue <= 6000) {
                        this.config.setOnlineRequestTimeout(timeoutValue);
                        break;
                    } else {
                        LoggerProxy.e(this.logTag, "ONLINE_REQUEST_TIMEOUT not effect " + value);
                    }
                } catch (NumberFormatException ex) {
                    LoggerProxy.e(this.logTag, "ONLINE_REQUEST_TIMEOUT not effect " + value);
                }
                break;
            // Accepts -20 to 19 inclusive, the Linux nice range. The value is stored through a
            // static ThreadSettings call rather than this instance's config.
            case THREAD_PRIORITY:
                try {
                    int priorityValue = Integer.parseInt(value);
                    if (priorityValue < -20 || priorityValue > 19) {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                    ThreadSettings.setPriority(priorityValue);
                    break;
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case BIND_CORE:
                ThreadSettings.setBindCore(value);
                break;
            // Both ends of 0.0 to 1.0 are accepted. 1.5 or -0.1 is rejected.
            case OFFLINE_SYNTHESIZE_SLEEP_DIVISOR:
                try {
                    float divisorValue = Float.parseFloat(value);
                    if (divisorValue >= 0.0f && divisorValue <= 1.0f) {
                        offlineParams.setSleepDivisor(divisorValue);
                        break;
                    }
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case BILINGUAL_MODE:
                offlineParams.setBilingualMode(value);
                break;
            // AUDIO_CTRL and TEXT_CTRL go to both param sets, while LIP_CTRL below goes to the
            // online params only.
            case AUDIO_CTRL:
                onlineParams.setAudioCtrl(value);
                offlineParams.setAudioCtrl(value);
                break;
            case TEXT_CTRL:
                onlineParams.setTextCtrl(value);
                offlineParams.setTextCtrl(value);
                break;
            case LIP_CTRL:
                onlineParams.setLipCtrl(value);
                break;
            // Only 0 or 1 is accepted, and it is stored as an int in both param sets.
            case LIP_ENABLE:
                try {
                    int lipValue = Integer.parseInt(value);
                    if (lipValue < 0 || lipValue > 1) {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                    onlineParams.setLipEnable(lipValue);
                    offlineParams.setLipEnable(lipValue);
                    break;
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case STAT_PAM:
                onlineParams.setStatPam(value);
                break;
            case TEXT_POS:
                onlineParams.setTextPos(value);
                break;
            // The upper bound is exclusive: 0.0 and 0.99 are accepted, and 1.0 is rejected.
            case PERCENT:
                try {
                    float percentValue = Float.parseFloat(value);
                    if (percentValue >= 0.0f && percentValue < 1.0f) {
                        onlineParams.setPercent(percentValue);
                        break;
                    }
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            // This key and ENABLE_UPLOAD_LOG, VERIFY_NETWORK_VALID and PRE_CREATE_CONNECTIONS turn
            // 0 or 1 into a boolean, with 1 meaning true. Any other number, such as 2, is rejected
            // rather than treated as true.
            case ENABLE_AEC:
                try {
                    int aecValue = Integer.parseInt(value);
                    if (aecValue == 0 || aecValue == 1) {
                        this.playerConfig.setAecEnabled(aecValue == 1);
                        break;
                    } else {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case CITYID:
                offlineParams.setCityId(value);
                break;
            case USERID:
                offlineParams.setUserId(value);
                break;
            case ENABLE_UPLOAD_LOG:
                try {
                    int uploadValue = Integer.parseInt(value);
                    if (uploadValue == 0 || uploadValue == 1) {
                        this.config.setUploadLogEnabled(uploadValue == 1);
                        break;
                    } else {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case UPLOAD_LOG_URL:
                this.config.setUploadLogUrl(value);
                break;
            case CONFIG_URL:
                this.config.setConfigUrl(value);
                break;
            case LOG_COLLECTION_URL:
                this.config.setLogCollectionUrl(value);
                break;
            case VERIFY_NETWORK_VALID:
                try {
                    int verifyValue = Integer.parseInt(value);
                    if (verifyValue == 0 || verifyValue == 1) {
                        this.config.setVerifyNetworkValid(verifyValue == 1);
                        break;
                    } else {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            // The PLAYER_ keys write to playerConfig, which getPlayerConfig exposes separately
            // from the TTS config. Their numbers are parsed but not range-checked here.
            case PLAYER_VOLUME:
                try {
                    this.playerConfig.setVolume(Float.parseFloat(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PLAYER_STREAM_TYPE:
                try {
                    this.playerConfig.setStreamType(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PLAYER_USAGE:
                try {
                    this.playerConfig.setUsage(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PLAYER_CONTENT_TYPE:
                try {
                    this.playerConfig.setContentType(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }

            case PRE_CREATE_CONNECTIONS:
                try {
                    int preCreateValue = Integer.parseInt(value);
                    if (preCreateValue == 0 || preCreateValue == 1) {
                        onlineParams.setPreCreateConnections(preCreateValue == 1);
                        break;
                    } else {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            // Written through the CuidManager singleton rather than this instance's config.
            case CUSTOM_CUID:
                CuidManager.getInstance().setCustomCuid(value);
                break;
            // Any int is accepted here, zero and negatives included, with no range check in this
            // method.
            case MAX_QUEUE_SIZE:
                try {
                    this.config.setMaxQueueSize(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case LICENSE_URL:
                offlineParams.setLicenseUrl(value);
                break;
            case ASR_SN:
                this.config.setAsrSn(value);
                break;
            case ASR_MODE:
                try {
                    this.config.setAsrMode(Integer.parseInt(value));
                    break;
                } catch (NumberFormatException exception) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case ASR_CONTENT:
                this.config.setAsrContent(value);
                break;
            // Accepts 0 up to 59999. 60000 is the first rejected value.
            case AIGC_MIN_PLAY_CACHE:
                try {
                    int aigcCacheValue = Integer.parseInt(value);
                    if (aigcCacheValue >= 0 && aigcCacheValue < 60000) {
                        this.config.setAigcMinPlayCache(aigcCacheValue);
                        break;
                    } else {
                        return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                    }
                } catch (NumberFormatException ex) {
                    return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
                }
            case PAM:
                onlineParams.setPam(value);
                break;
            // Keys with no case here are logged as a warning and rejected with the invalid code.
            default:
                LoggerProxy.w(this.logTag, "------------unsupported key = " + key + "------------");
                return TtsErrorEnum.TTS_PARAMETER_INVALID.getCode();
        }
        // Success code for every case that breaks out of the switch.
        return 0;
    }

    public TtsConfig getConfig() {
        return this.config;
    }

    public PlayerConfig getPlayerConfig() {
        return this.playerConfig;
    }

    /**
     * Reads the online params from the same config that applyParam writes to.
     */
    public OnlineParams getOnlineParams() {
        return this.config.getOnlineParams();
    }

    /**
     * Only forwards to applyParam. A non-zero result means the value was rejected and the earlier
     * setting still holds.
     */
    public int setParam(TtsParamKey key, String value) {
        return applyParam(key, value);
    }
}
